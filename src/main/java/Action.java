import javax.microedition.lcdui.Graphics;

// Something that can be put on a region's grid: a building, a ship or a map object.
public interface Action {
    boolean placeAt(TileMap map, int gx, int gy);

    boolean occupy();

    int getGridX();

    int getGridY();

    void draw(Graphics g, int sx, int sy);

    void drawOverlay(Graphics g);
}
