/*
 * Spells the whole part of an amount in English. It splits the amount into groups of three digits,
 * starting from the lowest. Each nonzero group is spelled by below1000 with its scale word added,
 * and each higher group goes in front of the words built so far.
 */
package hk.obvotix.richland;

/**
 * Spells a whole amount in English words, e.g. 5000000 gives "five million" and 1234 gives
 * "one thousand two hundred thirty-four".
 */
public class NumberToEngWord {

	private static final String[] ONES = { "", "one", "two", "three", "four", "five", "six", "seven",
			"eight", "nine", "ten", "eleven", "twelve", "thirteen", "fourteen", "fifteen", "sixteen",
			"seventeen", "eighteen", "nineteen" };
	private static final String[] TENS = { "", "", "twenty", "thirty", "forty", "fifty", "sixty",
			"seventy", "eighty", "ninety" };
	private static final String[] GROUPS = { "", " thousand", " million", " billion", " trillion",
			" quadrillion", " quintillion" };

	public static String convert(double amount) {
		long n = (long) amount;
		if (n == 0) return "zero";

		String words = "";
		for (int g = 0; n > 0; g++, n /= 1000) {
			int v = (int) (n % 1000);
			// Zero groups are skipped, so 5000000 gives only "five million". trim drops the
			// trailing space left while words was still empty.
			if (v != 0) words = (below1000(v) + GROUPS[g] + " " + words).trim();
		}
		return words;
	}

	private static String below1000(int v) {
		String s = "";
		if (v >= 100) {
			s = ONES[v / 100] + " hundred";
			v %= 100;
			if (v != 0) s += " ";
		}
		if (v >= 20) {
			s += TENS[v / 10];
			if (v % 10 != 0) s += "-" + ONES[v % 10];
		} else {
			s += ONES[v];
		}
		return s;
	}
}
