/**
 * Holds string helpers for the FileAccess classes. replaceSubstring rewrites paths, for instance
 * removing "RMS/" in RecordStoreAccess. sortPaths orders listing results in place with a
 * case-insensitive shell sort, then builds a new array that puts names containing '/' before the
 * others.
 */
public final class StringUtils {
  /**
   * Replaces every occurrence of target in text with replacement.
   */
  public static String replaceSubstring(final String text, final String target, final String replacement) {
    int index;
    // The result starts with one space, which is removed at the end; "RMS/maps" with target "RMS/"
    // builds " " then " maps", and returns "maps".
    String result = " ";
    String rest = text;

    for (index = rest.indexOf(target); index >= 0; index = rest.indexOf(target)) {
      result = new StringBuffer().append(result).append(rest.substring(0, index)).append(replacement).toString();
      // Searching continues after the replaced text, so replacement text is never rescanned.
      rest = rest.substring(index + target.length());
    }
    result = new StringBuffer().append(result).append(rest).toString();
    result = result.substring(1);
    return result;
  }

  /**
   * Shell sort ignoring case, then entries containing '/' are placed before the others.
   */
  public static String[] sortPaths(final String[] paths, final boolean flag1, final boolean flag2, final boolean flag3) {
    // Gaps start at half the length and shrink; for length 20 they run 10, 4, 1.
    int gap = paths.length / 2;

    while (gap > 0) {
      for (int i = gap; i < paths.length; i++) {
        String current = paths[i];

        for (int j = i; j >= gap; j -= gap) {
          String previous = paths[j - gap];
          boolean ignoreCase = true;
          String left = previous;
          String right = current;
          if (ignoreCase) {
            // Both sides are lowercased, so "b" and "B" compare as equal and are not swapped.
            left = left.toLowerCase();
            right = right.toLowerCase();
          }

          boolean greater = left.compareTo(right) > 0;

          if (greater == false) {
            break;
          }

          paths[j] = paths[j - gap];
          paths[j - gap] = current;
        }
      }
      // Gap 2 is forced to 1 because 2 / 2.2 floors to 0, which would end the loop before the
      // final gap-1 insertion pass.
      if (gap == 2) {
        gap = 1;
      } else {
        gap = (int) Math.floor(gap / 2.2);
      }
    }

    int length = paths.length;
    String[] sorted = paths;
    String[] result = new String[length];
    int count = 0;

    // Two passes keep the sorted order within each group: names with '/' (e.g. "b/", "A/") come
    // first, then plain names.
    for (int i = 0; i < length; i++) {
      if (sorted[i].indexOf("/") != -1) {
        result[count] = sorted[i];
        count++;
      }
    }

    for (int i = 0; i < length; i++) {
      if (sorted[i].indexOf("/") == -1) {
        result[count] = sorted[i];
        count++;
      }
    }

    sorted = result;
    return sorted;
  }
}
