/**
 * Loads one tile through TileCache.loadYandexTile using the zoom, x, y and layer held in TileCache
 * statics, and stores it in TileCache.tiles under the key ya/zoom/x/y/layer.
 */
final class YandexCacheThread extends Thread {
  YandexCacheThread() {
    super();
  }

  public final void run() {
    TileCache.tiles.put(new StringBuffer().append("ya/").append(TileCache.tileZoom).append("/").append(TileCache.tileX).append("/").append(TileCache.tileY).append("/").append(TileCache.tileLayer).toString(), TileCache.loadYandexTile(TileCache.tileZoom, TileCache.tileX, TileCache.tileY, TileCache.tileLayer));
  }
}
