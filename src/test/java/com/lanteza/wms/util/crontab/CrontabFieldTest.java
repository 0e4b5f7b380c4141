/*
 * Checks that a minute field initialised with a null spec wraps after 59: incrememnt returns -1 at
 * the top, and get then reads 0.
 */
package com.lanteza.wms.util.crontab;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

public class CrontabFieldTest
{
	@Test
	public void allValuesFieldIncrementsToItsMaximumThenWraps()
	{
		CrontabField field = new CrontabField(false);
		field.init(CrontabField.MINUTE_FIELD, null);
		assertEquals(58, field.set(58));
		assertEquals(59, field.incrememnt());
		assertEquals(-1, field.incrememnt());
		assertEquals(0, field.get());
	}
}
