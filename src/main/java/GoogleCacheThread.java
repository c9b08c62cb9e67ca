/**
 * Loads one tile through TileCache.loadGoogleTile using the zoom, x, y and layer held in TileCache
 * statics, and stores it in TileCache.tiles under the key google/zoom/x/y/layer.
 */
final class GoogleCacheThread extends Thread {
  GoogleCacheThread() {
    super();
  }

  public final void run() {
    TileCache.tiles.put(new StringBuffer().append("google/").append(TileCache.tileZoom).append("/").append(TileCache.tileX).append("/").append(TileCache.tileY).append("/").append(TileCache.tileLayer).toString(), TileCache.loadGoogleTile(TileCache.tileZoom, TileCache.tileX, TileCache.tileY, TileCache.tileLayer));
  }
}
