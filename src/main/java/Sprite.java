import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A frame of a sprite sheet drawn at x, y. Frames lie row by row in the sheet. The collision box
 * set by setBounds lies inside the frame, and getX, getY, setX and setY speak of its centre.
 */
public class Sprite {

	public Sprite(Image image, int frameWidth, int frameHeight) {
		setImage(image, frameWidth, frameHeight);
		setBounds(0, 0, frameWidth, frameHeight);
	}

	/**
	 * Changes the sheet and the frame size, and goes back to all of its frames from frame 0.
	 */
	public void setImage(Image image, int frameWidth, int frameHeight) {
		this.image = image;
		width = frameWidth;
		height = frameHeight;
		sequence = null;
		frame = 0;
	}

	public void setBounds(int bx, int by, int bw, int bh) {
		hitX = bx;
		hitY = by;
		hitWidth = bw;
		hitHeight = bh;
	}

	public void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public void move(int dx, int dy) {
		x += dx;
		y += dy;
	}

	public int getX() {
		return x + hitX + hitWidth / 2;
	}

	public int getY() {
		return y + hitY + hitHeight / 2;
	}

	public void setX(int centreX) {
		x = centreX - hitX - hitWidth / 2;
	}

	public void setY(int centreY) {
		y = centreY - hitY - hitHeight / 2;
	}

	public boolean overlaps(Sprite s) {
		return isNear(s, 0);
	}

	/**
	 * True when the two collision boxes would intersect with this one grown by distance px on
	 * every side.
	 */
	public boolean isNear(Sprite s, int distance) {
		int left = x + hitX - distance;
		int top = y + hitY - distance;
		int otherLeft = s.x + s.hitX;
		int otherTop = s.y + s.hitY;
		return left < otherLeft + s.hitWidth && otherLeft < left + hitWidth + distance * 2
				&& top < otherTop + s.hitHeight && otherTop < top + hitHeight + distance * 2;
	}

	public void setFrameSequence(int[] sequence) {
		this.sequence = sequence;
		frame = 0;
	}

	/**
	 * Picks entry index of the frame sequence, or frame index of the sheet while none is set.
	 */
	public void setFrame(int index) {
		frame = index;
	}

	public void nextFrame() {
		if (frame < frameCount() - 1)
			frame++;
		else if (looping)
			frame = 0;
	}

	public void draw(Graphics g) {
		int cell = sequence != null ? sequence[frame] : frame;
		int columns = image.getWidth() / width;
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		g.clipRect(x, y, width, height);
		g.drawImage(image, x - cell % columns * width, y - cell / columns * height, Graphics.TOP | Graphics.LEFT);
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	private int frameCount() {
		if (sequence != null)
			return sequence.length;
		return (image.getWidth() / width) * (image.getHeight() / height);
	}

	public int x;
	public int y;
	public int width;
	public int height;
	public int frame;
	public int hitWidth;
	public int hitHeight;
	public boolean looping = true;

	private Image image;
	private int[] sequence;
	private int hitX;
	private int hitY;
}
