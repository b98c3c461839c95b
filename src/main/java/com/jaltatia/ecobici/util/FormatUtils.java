/*
 * Turns raw values into display strings: currency amounts, ISO timestamps, speeds, distances,
 * durations, calorie and cost estimates, and capitalized words. The timestamp, weekday and month
 * helpers take their locale from the language string resource, and the three timestamp formatters
 * also install it as the process default locale, which later default-locale format calls in this
 * class then follow. formatDistance relies on formatDecimal, formatDate on getMonthName, and
 * capitalizeWords on isDelimiter.
 */
package com.jaltatia.ecobici.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Patterns;

import com.jaltatia.ecobici.R;

import java.text.DateFormatSymbols;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class FormatUtils {
	/**
	 * Takes the absolute value, so a negative amount loses its sign, and prints it with
	 * Double.toString: "-3.5" with "EUR" gives "3.5€". Any other currency yields an empty string.
	 */
	public static String formatCurrency(String value, String currency) {
		String result = "";
		Double amount = Math.abs(Double.parseDouble(value));
		if (currency.equals("EUR")) {
			result = amount.toString() + "€";
		} else if (currency.equals("MXN")) {
			result = "$" + amount.toString();
		} else if (currency.equals("SEK")) {
			result = "kr " + amount.toString();
		}
		return result;
	}

	public static String formatFullDate(String dateTime, Context context) {
		String date = "";
		try {
			Locale locale = new Locale(context.getResources().getString(R.string.language));
			Locale.setDefault(locale);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssz", Locale.getDefault());
			// A trailing "Z" is rewritten as "GMT+00:00", a form the 'z' pattern letter parses as
			// UTC; any parse failure is caught and an empty string is returned.
			Date tday = sdf.parse(dateTime.replace("Z", "GMT+00:00"));
			// No explicit locale or zone here, so month names follow the locale just installed and
			// the time is shown in the device's default time zone.
			date = new SimpleDateFormat("d MMMM yyyy • HH:mm:ss").format(tday);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return date;
	}

	/**
	 * Same parsing and change of default locale as formatFullDate, but returns only the full month
	 * name, or an empty string on failure.
	 */
	public static String formatMonthName(String date, Context context) {
		String monthName = "";
		try {
			Locale locale = new Locale(context.getResources().getString(R.string.language));
			Locale.setDefault(locale);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssz", Locale.getDefault());
			Date tday = sdf.parse(date.replace("Z", "GMT+00:00"));
			monthName = new SimpleDateFormat("MMMM").format(tday);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return monthName;
	}

	public static String formatMonthYear(String date, Context context) {
		String monthYear = "";
		try {
			Locale locale = new Locale(context.getResources().getString(R.string.language));
			Locale.setDefault(locale);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssz", Locale.getDefault());
			Date tday = sdf.parse(date.replace("Z", "GMT+00:00"));
			monthYear = new SimpleDateFormat("MMMM, yyyy").format(tday);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return monthYear;
	}

	/**
	 * The first element seeds the maximum, so the list must not be empty. The result has two
	 * decimals with the default locale's separator, e.g. [12.5, 31.0, 20.0] gives "31.00 km/h"
	 * under an English locale.
	 */
	@SuppressLint("DefaultLocale")
	public static String formatMaxSpeed(ArrayList<Float> speed) {
		Float maxSpeed = null;
		// Find Max Speed
		if (speed != null) {
			maxSpeed = speed.get(0);
			for (int i = 0; i < speed.size(); i++) {
				if (maxSpeed < speed.get(i)) {
					maxSpeed = speed.get(i);
				}
			}
		}
		return String.format("%.2f", maxSpeed) + " km/h";
	}

	/**
	 * Sums from the first element and divides by the count, so the list must not be empty: [10,
	 * 20, 30] gives 60 / 3 = 20, "20.00 km/h". A NaN element makes the average NaN, which falls
	 * back to the fixed "0,00 km/h", written with a comma whatever the locale.
	 */
	@SuppressLint("DefaultLocale")
	public static String formatAverageSpeed(ArrayList<Float> speed) {
		Float averageSpeed = null;
		// Find average
		if (speed != null) {
			averageSpeed = speed.get(0);
			int count = 1;
			for (int i = 1; i < speed.size(); i++) {
				averageSpeed = averageSpeed + speed.get(i);
				count++;
			}
			averageSpeed = averageSpeed / count;
		}
		if (averageSpeed != null && !averageSpeed.isNaN()) {
			return String.format("%.2f", averageSpeed) + " km/h";
		} else {
			return "0,00 km/h";
		}
	}

	/**
	 * Same averaging as formatAverageSpeed but returns the raw value, NaN if any element is NaN.
	 */
	public static Float averageSpeed(ArrayList<Float> speed) {
		Float averageSpeed = null;
		// Find average
		if (speed != null) {
			averageSpeed = speed.get(0);
			int count = 1;
			for (int i = 1; i < speed.size(); i++) {
				averageSpeed = averageSpeed + speed.get(i);
				count++;
			}
			averageSpeed = averageSpeed / count;
		}
		return averageSpeed;
	}

	/**
	 * Picks a rate from the average speed band, multiplies it by 70, then by the ride length in
	 * ten-minute units. For an average of 20 and 1,800,000 ms: 0.125 × 70 = 8.75, times 3 = 26.25.
	 * A NaN speed fails every comparison and keeps the 0.07 starting rate.
	 */
	public static Double estimateCost(Float averageSpeed, Long totalTime) {
		Double basePrice = 0.07;
		if (averageSpeed < 16) {
			basePrice = 0.07;
		} else if (averageSpeed >= 16 && averageSpeed < 19) {
			basePrice = 0.100;
		} else if (averageSpeed >= 19 && averageSpeed < 22) {
			basePrice = 0.125;
		} else if (averageSpeed >= 22 && averageSpeed < 25) {
			basePrice = 0.170;
		} else if (averageSpeed >= 25 && averageSpeed < 32) {
			basePrice = 0.200;
		} else if (averageSpeed >= 32) {
			basePrice = 0.270;
		}
		basePrice = basePrice * 70;
		// Scaled by the ride time in 10-minute units
		return (totalTime / 600000.00) * basePrice;
	}

	public static Double estimateCalories(Float distance) {
		return 0.19833333 * distance;
	}

	public static String formatCalories(Double calories) {
		return (String.format("%.2f", calories) + " cal");
	}

	public static String formatWeight(Double weight) {
		return (String.format("%.2f", weight) + " kg");
	}

	/**
	 * DAY_OF_WEEK runs from 1 (Sunday) to 7 and getWeekdays() leaves index 0 empty, so the value
	 * indexes the array directly; the name is then forced to one capital followed by lower case.
	 */
	public static String getWeekdayName(long date, Context context) {
		Locale locale = new Locale(context.getResources().getString(R.string.language));
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(date);
		int dayOfWeek = c.get(Calendar.DAY_OF_WEEK);
		String dayName = new DateFormatSymbols(locale).getWeekdays()[dayOfWeek];
		return dayName.substring(0, 1).toUpperCase() + dayName.substring(1).toLowerCase();
	}

	/**
	 * Calendar.MONTH is zero-based, matching the getMonths() index used by getMonthName.
	 */
	public static String formatDate(long date, Context context) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(date);
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		return String.valueOf(c.get(Calendar.DAY_OF_MONTH)) + " " + (getMonthName(month, context)) + " " + year;
	}

	/**
	 * Hours are not wrapped at 24; minutes are taken modulo 60 and seconds as total seconds minus
	 * whole minutes, so 3,725,000 ms gives "01h 02m 05s", and formatClock gives "01:02:05".
	 */
	public static String formatDuration(long millis) {
		return String.format(
				"%02dh %02dm %02ds",
				TimeUnit.MILLISECONDS.toHours(millis),
				TimeUnit.MILLISECONDS.toMinutes(millis) % 60,
				TimeUnit.MILLISECONDS.toSeconds(millis)
						- TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS
								.toMinutes(millis)));
	}

	public static String formatClock(long millis) {
		return String.format(
				"%02d:%02d:%02d",
				TimeUnit.MILLISECONDS.toHours(millis),
				TimeUnit.MILLISECONDS.toMinutes(millis) % 60,
				TimeUnit.MILLISECONDS.toSeconds(millis)
						- TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS
								.toMinutes(millis)));
	}

	private static String getMonthName(int month, Context context) {
		Locale locale = new Locale(context.getResources().getString(R.string.language));
		return new DateFormatSymbols(locale).getMonths()[month];
	}

	public static boolean isValidEmail(CharSequence target) {
		return ((target != null) && Patterns.EMAIL_ADDRESS.matcher(target).matches());
	}

	public static SpannableString applyBoldFont(CharSequence htmlText, Context ctx) {
		SpannableString s = new SpannableString(htmlText);
		s.setSpan(new CachedTypefaceSpan(ctx, ctx.getString(R.string.font_bold)), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return s;
	}

	/**
	 * Only small screens map to "path1x"; every other size class, including xlarge and undefined,
	 * maps to "path2x".
	 */
	public static String getScreenPath(Context ctx) {
		String path;
		int screenSize = ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		switch (screenSize) {
		case Configuration.SCREENLAYOUT_SIZE_LARGE:
			path = "path2x";
			break;
		case Configuration.SCREENLAYOUT_SIZE_NORMAL:
			path = "path2x";
			break;
		case Configuration.SCREENLAYOUT_SIZE_SMALL:
			path = "path1x";
			break;
		default:
			path = "path2x";
		}
		return path;
	}

	/**
	 * Multiplies by 3.6, treating the input as metres per second, so 5 gives "18.00 km/h" with the
	 * default locale's separator.
	 */
	@SuppressLint("DefaultLocale")
	public static String formatSpeed(float speed) {
		DecimalFormat df = new DecimalFormat("0.00");
		return df.format(speed * 3.6) + " km/h";
	}

	/**
	 * Casts truncate rather than round: 999.9 gives "999 m", 2345 gives "2.3 km" and 12500 gives
	 * "12 km".
	 */
	public static String formatDistance(double distance) {
		String res = "";
		if (distance < 1000) {
			res = (int) distance + " m";
		} else if (distance < 10000) {
			res = formatDecimal(distance / 1000, 1) + " km";
		} else {
			res = (int) (distance / 1000) + " km";
		}
		return res;
	}

	/**
	 * For 2.345 with one digit: decimal = 10, whole = 2 and (int) 23.45 % 10 = 3, giving "2.3".
	 */
	private static String formatDecimal(double num, int digits) {
		int decimal = (int) Math.pow(10, digits);
		int whole = (int) num;
		int decimalpart = (int) Math.abs(num * decimal) % decimal;
		return whole + "." + decimalpart;
	}

	/**
	 * Changes the first letter of each word to title case; words are
	 * separated by whitespace or '-'. The rest of each word is left as is.
	 *
	 * @param str
	 *            the <code>String</code> to capitalize, may be null
	 * @return capitalized <code>String</code>, <code>null</code> if null
	 *         String input
	 */
	public static String capitalizeWords(String str) {
		return capitalizeWords(str, null);
	}

	/**
	 * Changes the first letter after each delimiter to title case. A
	 * <code>null</code> or empty input is returned unchanged, as is any input
	 * when the delimiter array is empty.
	 *
	 * @param str
	 *            the <code>String</code> to capitalize, may be null
	 * @param delimiters
	 *            null means whitespace and '-'
	 * @return capitalized <code>String</code>, <code>null</code> if null
	 *         String input
	 */
	private static String capitalizeWords(String str, char[] delimiters) {
		int delimLen = (delimiters == null ? -1 : delimiters.length);
		if (str == null || str.length() == 0 || delimLen == 0) {
			return str;
		}
		int strLen = str.length();
		StringBuffer buffer = new StringBuffer(strLen);
		// Starts true so the first character is title-cased; toTitleCase differs from upper case
		// for a few characters.
		boolean capitalizeNext = true;
		for (int i = 0; i < strLen; i++) {
			char ch = str.charAt(i);

			if (isDelimiter(ch, delimiters)) {
				buffer.append(ch);
				capitalizeNext = true;
			} else if (capitalizeNext) {
				buffer.append(Character.toTitleCase(ch));
				capitalizeNext = false;
			} else {
				buffer.append(ch);
			}
		}
		return buffer.toString();
	}

	/**
	 * Is the character a delimiter. Only whitespace and '-' count, and only
	 * when no delimiter array is given.
	 *
	 * @param ch
	 *            the character to check
	 * @param delimiters
	 *            the delimiters
	 * @return true if it is a delimiter
	 */
	private static boolean isDelimiter(char ch, char[] delimiters) {
		return delimiters == null && (Character.isWhitespace(ch) || "-".equals(String
				.valueOf(ch)));
	}

}
