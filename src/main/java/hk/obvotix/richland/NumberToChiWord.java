package hk.obvotix.richland;

/**
 * Writes a whole amount in Chinese numerals, traditional (萬, 億) or simplified (万, 亿), with one
 * 零 for each run of zeros inside the number: 1005000 gives 一百萬五千, 1000500 gives 一百萬零五百
 * and 3000000 gives 三百萬.
 */
public class NumberToChiWord {

	private static final String[] DIGITS = { "零", "一", "二", "三", "四", "五", "六", "七", "八", "九" };
	private static final String[] UNITS = { "", "十", "百", "千" };
	private static final String[] GROUPS = { "", "萬", "億", "兆", "京" };
	private static final String[] GROUPS_SIMPLIFIED = { "", "万", "亿", "兆", "京" };

	public static String convert(double amount, boolean simplified) {
		long n = (long) amount;
		if (n == 0) return DIGITS[0];

		int[] groups = new int[5];
		for (int g = 0; n > 0; g++, n /= 10000)
			groups[g] = (int) (n % 10000);

		StringBuilder sb = new StringBuilder();
		boolean zero = false;
		for (int g = groups.length - 1; g >= 0; g--) {
			int v = groups[g];
			if (v == 0) {
				if (sb.length() > 0) zero = true;
				continue;
			}
			// A group below 1000 after a higher one starts with a zero digit.
			if (sb.length() > 0 && v < 1000) zero = true;
			if (zero) sb.append(DIGITS[0]);
			zero = false;
			sb.append(below10000(v)).append(simplified ? GROUPS_SIMPLIFIED[g] : GROUPS[g]);
		}

		// 一十 at the start is said 十 (100000 is 十萬).
		String s = sb.toString();
		return s.startsWith("一十") ? s.substring(1) : s;
	}

	private static String below10000(int v) {
		StringBuilder sb = new StringBuilder();
		boolean zero = false;
		for (int p = 3; p >= 0; p--) {
			int d = (v / (int) Math.pow(10, p)) % 10;
			if (d == 0) {
				if (sb.length() > 0) zero = true;
			} else {
				if (zero) sb.append(DIGITS[0]);
				zero = false;
				sb.append(DIGITS[d]).append(UNITS[p]);
			}
		}
		return sb.toString();
	}
}
