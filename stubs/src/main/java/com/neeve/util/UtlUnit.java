// Stand-in for the platform's unit parsing: durations such as 9.5h, 250ms or a bare number.
package com.neeve.util;

import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class UtlUnit {
	private static final Pattern DURATION = Pattern.compile("([0-9]*\\.?[0-9]+)\\s*([a-z]*)");
	private static final Map<String, TimeUnit> UNITS = Map.of("ns", TimeUnit.NANOSECONDS, "us",
			TimeUnit.MICROSECONDS, "ms", TimeUnit.MILLISECONDS, "s", TimeUnit.SECONDS, "m", TimeUnit.MINUTES, "h",
			TimeUnit.HOURS, "d", TimeUnit.DAYS);

	/** A bare number is in unitOfBareNumbers, or in target when that is null. */
	public static double parseDuration(String value, TimeUnit unitOfBareNumbers, TimeUnit target) {
		Matcher matcher = DURATION.matcher(value.trim());
		TimeUnit unit = !matcher.matches() ? null
				: matcher.group(2).isEmpty() ? (unitOfBareNumbers != null ? unitOfBareNumbers : target)
						: UNITS.get(matcher.group(2));
		if(unit == null)
			throw new IllegalArgumentException("invalid duration '" + value + "'");
		return Double.parseDouble(matcher.group(1)) * unit.toNanos(1) / target.toNanos(1);
	}
}
