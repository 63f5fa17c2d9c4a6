/*
 * Checks generated resource ids and the range helper without any server. The first test walks each
 * nested R class except styleable and requires each resolvable id's entry and type names to match
 * its field and class names; unresolvable ids are skipped, and more than 100 must match. The
 * second checks that each edge of the box from MyselfUtils.getRange lies 1000 m from the centre.
 */
package com.evbeto.ldt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import java.lang.reflect.Field;

import com.evbeto.ldt.net.MyselfUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

	@Test
	public void everyRIdNamesItsOwnResource() throws Exception {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		int found = 0;
		for (Class<?> type : R.class.getClasses()) {
			// styleable holds attribute arrays and indexes, not resource ids, and its int[] fields
			// would fail getInt.
			if (type == R.styleable.class) {
				continue;
			}
			for (Field field : type.getFields()) {
				int id = field.getInt(null);
				try {
					String name = res.getResourceEntryName(id);
					assertEquals(type.getSimpleName() + "." + field.getName(), field.getName(), name);
					assertEquals(field.getName(), type.getSimpleName(), res.getResourceTypeName(id));
					found++;
				} catch (Resources.NotFoundException none) {
				}
			}
		}
		assertTrue(found > 100);
	}

	@Test
	public void rangeReachesTheMetresEachWay() {
		double lat = 30, lng = 100;
		// getRange takes longitude first; box[0] and box[1] are checked as longitudes, box[2] and
		// box[3] as latitudes, each within 10 m of 1000 m.
		double[] box = MyselfUtils.getRange(lng, lat, 1000);
		assertEquals(1000, metres(lat, lng, lat, box[0]), 10);
		assertEquals(1000, metres(lat, lng, lat, box[1]), 10);
		assertEquals(1000, metres(lat, lng, box[2], lng), 10);
		assertEquals(1000, metres(lat, lng, box[3], lng), 10);
	}

	private static double metres(double lat1, double lng1, double lat2, double lng2) {
		double a = Math.pow(Math.sin(Math.toRadians(lat2 - lat1) / 2), 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(Math.toRadians(lng2 - lng1) / 2), 2);
		// Haversine distance with 6371000 m as the mean earth radius.
		return 2 * 6371000 * Math.asin(Math.sqrt(a));
	}
}
