/*
 * Sets com.ws.jserver.basedir to a directory, calls ProviderProperties.start, and checks what
 * start returns and what the getters report. One base reaches the shipped settings file and one
 * has no file at all. The property is cleared after each test.
 */
package com.elbelio.smi.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import javax.wbem.WBEMException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The settings come from <base>/../../conf/provider.properties; with the base src/test that is the
 * shipped conf/provider.properties.
 */
class ProviderPropertiesTest {

	private static final String BASEDIR = "com.ws.jserver.basedir";

	@AfterEach
	void reset() {
		// Cleared so the base chosen here does not carry into later tests that run in the same
		// JVM.
		System.clearProperty(BASEDIR);
	}

	@Test
	void shippedSettingsRunEmbeddedWithTheLicenceChecked() throws Exception {
		System.setProperty(BASEDIR, new File("src/test").getAbsolutePath());
		// start returns true when it finds the settings file under this base.
		assertTrue(ProviderProperties.start(null));
		assertTrue(ProviderProperties.isEmbedded());
		assertFalse(ProviderProperties.isHttpEnabled());
		// 600 and 15 are the values that the shipped provider.properties yields.
		assertEquals(600, ProviderProperties.getLicenseCheckIntervalSeconds());
		assertEquals(15, ProviderProperties.getJobWaitB4Delete());
	}

	@Test
	void withoutASettingsFileTheChecksStay() {
		System.setProperty(BASEDIR, new File("target/no/such/dir").getAbsolutePath());
		// With no file, start returns false, yet isEmbedded still reports true. The licence
		// interval getter throws, while the version interval still returns 30.
		assertFalse(ProviderProperties.start(null));
		assertTrue(ProviderProperties.isEmbedded());
		assertThrows(WBEMException.class, ProviderProperties::getLicenseCheckIntervalSeconds);
		assertEquals(30, ProviderProperties.getVersionCheckIntervalSeconds());
	}
}
