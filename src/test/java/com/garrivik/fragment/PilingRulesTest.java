package com.garrivik.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;

import com.garrivik.app.bean.Project;
import com.garrivik.bean.Config;
import com.garrivik.bean.Equipment;
import com.garrivik.bean.PilingParameter;
import com.garrivik.service.WorkStationService;
import com.garrivik.service.http.HttpProjectService;
import com.garrivik.utils.PilingUtils;
import com.garrivik.yantuyun.R;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

/** The rules the piling jobs rest on: the live feed's lines and status fields, its 30 s limits, failed replies. */
@RunWith(RobolectricTestRunner.class)
public class PilingRulesTest extends PilingTestBase {

	/** The measuring screen for the workstation imei, opened as the parameter screen opens it. */
	MeasurePointXYZFragment measuring(Project p, String imei) throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		JSONObject reply = new JSONObject(HttpProjectService.getKnownConditions2(c, Config.getUserId(c), Config.getToken(c), p.getId()));
		PilingParameter parameter = PilingParameter.parseJSON(reply.getJSONObject("result"));
		PilingUtils.calculationParameters(parameter);
		Equipment ws = new Equipment();
		ws.setImei(imei);
		main.getSupportFragmentManager().beginTransaction()
				.replace(R.id.container, MeasurePointXYZFragment.newInstance(ws, parameter, true, 0)).addToBackStack(null).commit();
		until(() -> top(main) instanceof MeasurePointXYZFragment && top(main).getView() != null);
		return (MeasurePointXYZFragment) top(main);
	}

	/** What the workstation last reported to the server. */
	static void reports(String imei, String position, String course) throws Exception {
		synchronized (backend.store()) {
			backend.store().seed("telemetry", new JSONObject().put("imei", imei).put("b", "30.5000001").put("l", "114.3000001")
					.put("h", "25.31").put("angle", "12.5").put("Position_Status", position).put("Course_Status", course)
					.put("pitch", "0.3").put("roll", "-0.2").put("heading", "12.5").put("updateTime", "" + System.nanoTime()));
		}
	}

	static int count(Fragment f) {
		String n = text(f.getView(), R.id.textView04);
		return n.length() == 0 ? 0 : Integer.parseInt(n);
	}

	@Test
	public void feedLinesWithoutAFixOrAValidAngleAreDropped() throws Exception {
		Project p = project("Rules 1");
		reports("860000000000101", "1", "3");
		MeasurePointXYZFragment f = measuring(p, "860000000000101");
		live(() -> services.containsKey(WorkStationService.class.getName()));
		Thread.sleep(2500);
		reports("860000000000101", "4", "2");
		Thread.sleep(2500);
		live(() -> count(f) == 0 && text(f.getView(), R.id.textView05).length() > 0);
		reports("860000000000101", "4", "5");
		live(() -> count(f) == 1);
		assertTrue(Math.abs(Double.parseDouble(text(f.getView(), R.id.textView01)) - 1000) < 1);
	}

	@Test
	public void measuringEndsWhenNoFixComesWithin30s() throws Exception {
		Project p = project("Rules 2");
		reports("860000000000102", "2", "3");
		MeasurePointXYZFragment f = measuring(p, "860000000000102");
		live(() -> services.containsKey(WorkStationService.class.getName()));
		Thread.sleep(1500);
		ShadowSystemClock.advanceBy(Duration.ofSeconds(31));
		live(() -> !(top(main) instanceof MeasurePointXYZFragment));
		assertEquals(string(R.string.not_start_offline_30s), toast());
		assertEquals(0, count(f));
	}

	@Test
	public void aFeedThatCannotReachTheServerIsRetried() throws Exception {
		Project p = project("Rules 3");
		String port = System.getProperty("http.proxyPort");
		java.net.ServerSocket closed = new java.net.ServerSocket(0);
		System.setProperty("http.proxyPort", "" + closed.getLocalPort());
		closed.close();
		try {
			measuring(p, "860000000000103");
			live(() -> string(R.string.measure_failure_socket).equals(toast()));
		} finally {
			System.setProperty("http.proxyPort", port);
		}
	}
}
