import javax.microedition.lcdui.Image;

/**
 * A grid of tiles like TileMap, drawn at its position over a scene.
 */
public class Board extends TileMap {

	public Board(int cols, int rows, Image sheet, int tileWidth, int tileHeight) {
		super(cols, rows, sheet, tileWidth, tileHeight);
	}

	public void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}
}
