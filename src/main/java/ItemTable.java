public class ItemTable {

	/**
	 * The price of each shop item, indexed by item id - 1.
	 */
	public static final int[] prices = new int[] { 100, 200, 300, 400, 500, 600, 700, 800, 900, 1000, 1100,
			1200, 1300, 1400, 1500, 1600, 1700, 1800, 1900, 2000, 2100, 2200, 2300, 2400, 2500, 2600, 2700,
			2800, 2900, 3000 };
}
