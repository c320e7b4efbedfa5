/*
 * Checks the clock, pipeline time and call-schedule commands through DeviceServiceOSER against a
 * StandInDevice, and converts between calendars and seconds since the start of 2000 in both
 * directions.
 */
package com.quanora.dil.communication.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.quanora.dil.communication.DateUtil;
import com.quanora.dil.communication.DeviceTestBase;
import com.quanora.dil.communication.command.result.BasicCommandResult;
import com.quanora.dil.communication.payload.PipelineTime;
import com.quanora.dil.communication.payload.PipelineTimeInterval;
import com.quanora.dil.exception.CommFailedException;
import com.quanora.stub.device.StandInDevice;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;

/** V2 clock and call schedule. */
public class V2ClockTest extends DeviceTestBase {

	@Test
	public void clockAndCallScheduleReadBackWhatWasSet() throws Exception {
		StandInDevice device = callIn(false, false);
		DeviceServiceOSER service = openV2();
		// The device clock runs 5000 seconds behind, so getClock must read about now - 5000.
		// setClock returns the time it set and removes the offset. Each comparison allows one
		// second for time passing between calls.
		device.clockOffsetSeconds = -5000;
		long now = DateUtil.getSecsSince2000(Calendar.getInstance());
		assertTrue(Math.abs(service.getClock() - (now - 5000)) <= 1);
		long set = service.setClock();
		assertTrue(Math.abs(set - now) <= 1);
		assertTrue(Math.abs(service.getClock() - now) <= 1);

		assertEquals(BasicCommandResult.SUCCESS, service.setPipelineTime(now + 100, 3600));
		PipelineTime pipelineTime = service.getPipelineTime();
		assertTrue(Math.abs(pipelineTime.getSystemTime() - (now + 100)) <= 1);
		assertEquals(3600, pipelineTime.getLocalOffset());

		assertEquals(BasicCommandResult.SUCCESS, service.setPipelineCallTimeAndRepeatInterval(now + 7200, 900));
		PipelineTimeInterval interval = service.getPipelineTimeAndRepeatInterval();
		assertEquals(now + 7200, interval.getLoggerTime());
		assertEquals(900, interval.getContactInterval());

		// With 'K' failing on the device, getClock gets a fail reply and must throw
		// CommFailedException with getClock in its message.
		device.failingOserCommands.add('K');
		try {
			service.getClock();
			fail("OSER fail reply accepted");
		} catch (CommFailedException e) {
			assertTrue(e.getMessage().contains("getClock"));
		}
	}

	@Test
	public void secondsSince2000BothWays() {
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		calendar.clear();
		// 2 January 2000 00:00:01 UTC is one day plus one second, 86400 + 1 = 86401. Second 0 is
		// 946684800000 ms after the Unix epoch.
		calendar.set(2000, Calendar.JANUARY, 2, 0, 0, 1);
		assertEquals(86401, DateUtil.getSecsSince2000(calendar));
		assertEquals(calendar.getTime(), DateUtil.getDateForSecondsSince2000(86401));
		assertEquals(946684800000L, DateUtil.getDateForSecondsSince2000(0).getTime());
	}
}
