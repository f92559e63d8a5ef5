/*
 * Draws a rows-by-cols grid of tile numbers. For each cell it clips to the cell and shifts the
 * sheet so that the wanted sheet cell lands there; x and y offset the whole grid.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A grid of tiles cut from a sheet, drawn from 0,0. Tile 1 is the first cell of the sheet,
 * counted row by row.
 */
public class TileMap {

	public TileMap(int cols, int rows, Image sheet, int tileWidth, int tileHeight) {
		this.cols = cols;
		this.rows = rows;
		this.sheet = sheet;
		this.tileWidth = tileWidth;
		this.tileHeight = tileHeight;
		tiles = new int[rows][cols];
	}

	public void setTile(int col, int row, int tile) {
		tiles[row][col] = tile;
	}

	public void draw(Graphics g) {
		int sheetCols = sheet.getWidth() / tileWidth;
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		for (int row = 0; row < rows; row++)
			for (int col = 0; col < cols; col++) {
				// Tile n uses sheet cell n-1. With 4 sheet columns, tile 6 gives cell 5, which is
				// column 1, row 1, so the sheet shifts left by one tile width and up by one tile
				// height.
				int cell = tiles[row][col] - 1;
				int cellX = x + col * tileWidth;
				int cellY = y + row * tileHeight;
				// The clip is reset to the caller's clip before each cell, because clipRect only
				// narrows the current clip.
				g.setClip(clipX, clipY, clipWidth, clipHeight);
				g.clipRect(cellX, cellY, tileWidth, tileHeight);
				g.drawImage(sheet, cellX - cell % sheetCols * tileWidth, cellY - cell / sheetCols * tileHeight,
						Graphics.TOP | Graphics.LEFT);
			}
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	public int cols;
	public int rows;

	protected int x;
	protected int y;

	private Image sheet;
	private int tileWidth;
	private int tileHeight;
	private int[][] tiles;
}
