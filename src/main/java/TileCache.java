// Map tiles fetched by GoogleCacheThread/YandexCacheThread, keyed "source/zoom/x/y/layer"; CacheRefreshThread empties it.
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class TileCache {
    static Hashtable tiles = new Hashtable();
    static int tileZoom, tileX, tileY, tileLayer;

    // layer 0 map, 1 satellite, 2 hybrid
    static Image loadGoogleTile(int z, int x, int y, int layer) {
        // The layer modulo 3 picks the lyrs letter: 0 gives 'm', 1 gives 's' and 2 gives 'y', so
        // layer 4 also gives 's'.
        return Downloader.loadImage("http://mt0.google.com/vt/lyrs=" + "msy".charAt(layer % 3) + "&x=" + x + "&y=" + y + "&z=" + z, false);
    }

    static Image loadYandexTile(int z, int x, int y, int layer) {
        return Downloader.loadImage("http://vec01.maps.yandex.net/tiles?l=map&v=2.16.0&x=" + x + "&y=" + y + "&z=" + z, false);
    }

    static void refresh() {
        // Every tile is dropped, so later requests download again.
        tiles.clear();
    }
}
