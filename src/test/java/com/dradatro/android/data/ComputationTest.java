/*
 * Checks ComputationUtil's calorie formula as sport, speed, duration, weight and gender change,
 * HistoryData's split of a GPS trace into kilometre or mile sections, and the Monday-to-Sunday
 * week bounds under two default locales. The trace helper builds evenly spaced points, so each
 * section's distance, time, speed, climb and descent can be worked out by hand.
 */
package com.dradatro.android.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dradatro.android.AppTest;
import com.dradatro.util.ComputationUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Vector;

import org.junit.Test;

/** The calorie and per-km computations that J6's live values and the session tables rest on; the week's range. */
public class ComputationTest extends AppTest {

	@Test
	public void caloriesFollowSportSpeedTimeWeightAndGender() {
		// running 10 km/h (6.21 mph) for an hour at 75 kg: 0.1688 kcal/kg/min
		assertEquals(760, ComputationUtil.computeCalories(10, 3600000, 75, SportType.RUNNING, true));
		assertEquals("no weight: 75 kg", 760, ComputationUtil.computeCalories(10, 3600000, 0, SportType.RUNNING, true));
		// cycling 20 km/h for 30 min at 80 kg: 0.0207 e^(0.125 mph)
		assertEquals(235, ComputationUtil.computeCalories(20, 1800000, 80, SportType.CYCLING, true));
		assertEquals(60, ComputationUtil.computeCalories(50, 3600000, 60, SportType.DRIVING, true));
		// The last argument picks the rate: 60 less 10 % gives 54.
		assertEquals("women 10 % less", 54, ComputationUtil.computeCalories(50, 3600000, 60, SportType.DRIVING, false));
	}

	/** A point every 250 m and 75 s; 5 m up for the first six steps, then 3 m down per step. */
	private static Vector<GpsData> trace(int steps) {
		Vector<GpsData> trace = new Vector<GpsData>();
		// The loop runs to steps inclusive, so trace(10) has 11 points covering 2500 m in 750 s;
		// climb and descent are cumulative and reach 30 m and 12 m.
		for (int i = 0; i <= steps; i++)
			trace.add(new GpsData(14.28f, 48.3f, 300, 5, i * 75000, i * 250, i * 75000L, 3.33f,
					Math.min(i, 6) * 5, Math.max(0, i - 6) * 3, 1));
		return trace;
	}

	private static void assertSection(SectionData section, float distance, int seconds, int gain, int loss) {
		assertEquals(distance, section.getDistance(), 0.01);
		assertEquals(seconds, section.getDuration());
		// Every section has the same speed, 250 m / 75 s = 3.33 m/s, whatever its length.
		assertEquals(250 / 75f, section.getSpeed(), 0.001);
		assertEquals(gain, section.getElevationGain());
		assertEquals(loss, section.getElevationLoss());
	}

	@Test
	public void sectionsEndEachKilometreOrMileAndAtTheLastPoint() {
		Vector<SectionData> km = new HistoryData(trace(10)).computeSectionData(1);
		assertEquals(3, km.size());
		// Distance is the cumulative distance at the section's end: step 4 reaches 1000 m after
		// 300 s, with climb 4 × 5 = 20.
		assertSection(km.get(0), 1000, 300, 20, 0);
		assertSection(km.get(1), 2000, 300, 10, 6);
		// The last section ends at the last point even though it is short: 500 m in 150 s, with
		// descent 12 − 6 = 6.
		assertSection(km.get(2), 2500, 150, 0, 6);

		// With unit 2 the mile (1609 m) falls between steps 6 and 7, and the section ends at the
		// first point past it: 1750 m, 7 × 75 = 525 s, climb 30, descent 3. The remaining 750 m
		// take 225 s and descend 9.
		Vector<SectionData> miles = new HistoryData(trace(10)).computeSectionData(2);
		assertEquals(2, miles.size());
		assertSection(miles.get(0), 1750, 525, 30, 3);
		assertSection(miles.get(1), 2500, 225, 0, 9);

		// A single point or a null trace gives an empty list, not an exception.
		assertTrue(new HistoryData(trace(0)).computeSectionData(1).isEmpty());
		assertTrue(new HistoryData(null).computeSectionData(1).isEmpty());
	}

	@Test
	public void weekRunsFromMondayToSundayWhateverTheLocalesFirstDay() {
		Locale locale = Locale.getDefault();
		// The default locale is process-wide, so the finally block restores it for later tests.
		try {
			Locale.setDefault(Locale.GERMANY); // weeks start on Monday
			Date wednesday = new GregorianCalendar(2024, Calendar.MAY, 8, 12, 0).getTime();
			assertEquals(new GregorianCalendar(2024, Calendar.MAY, 12, 23, 59, 59).getTime(), ComputationUtil.computeEndDateOfWeek(wednesday, 2));
			Locale.setDefault(Locale.US); // weeks start on Sunday
			Date sunday = new GregorianCalendar(2024, Calendar.MAY, 12, 12, 0).getTime();
			// Under a Sunday-first locale the week of a Sunday still starts on the Monday six days
			// earlier, at midnight.
			assertEquals(new GregorianCalendar(2024, Calendar.MAY, 6).getTime(), ComputationUtil.computeStartDateOfWeek(sunday, 2));
			assertEquals(new GregorianCalendar(2024, Calendar.MAY, 12, 23, 59, 59).getTime(), ComputationUtil.computeEndDateOfWeek(sunday, 2));
		} finally {
			Locale.setDefault(locale);
		}
	}
}
