/*
 * Keeps weak references to passed objects in a 1024-slot ring and returns the object. On
 * wraparound, all slots are cleared and System.gc is requested.
 */
import java.lang.ref.WeakReference;

public final class ScreenFactory {
	private static WeakReference weakReferences[] = new WeakReference[1024];
	private static int pointer = 0;

	public static Object create(Object obj) {
		//	Help to GC
		if (++pointer > weakReferences.length - 1) {
			pointer = 0;
			for (int i = 0; i < weakReferences.length; i++) {
				if (weakReferences[i] != null) {
					weakReferences[i].clear();
					weakReferences[i] = null;
				}
			}
			System.gc();
		}
		weakReferences[pointer] = new WeakReference(obj);
		return weakReferences[pointer].get();
	}
}
