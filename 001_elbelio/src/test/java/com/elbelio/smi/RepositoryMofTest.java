package com.elbelio.smi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;

import javax.cim.CIMClass;
import javax.cim.CIMObjectPath;
import javax.wbem.CloseableIterator;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.wbemservices.wbem.repository.PSRlogImpl;

/**
 * The provider's schema as the CIM server's repository compiles it on first start, together with the
 * server's own: every HITACHI_ class of root/smis names its provider, the provider class the naming
 * rule gives (providers.X serves HITACHI_X), or the job service provider.
 */
class RepositoryMofTest {

	@TempDir
	Path dir;

	@Test
	void everyServedClassNamesItsProvider() throws Exception {
		PSRlogImpl repository = new PSRlogImpl();
		repository.init(dir.toString(), null);
		CloseableIterator<CIMClass> classes = repository.enumerateClasses(new CIMObjectPath(null, null, null,
				"root/smis", null, null), true, false, true);
		int served = 0;
		while (classes.hasNext()) {
			CIMClass cc = classes.next();
			Object provider = cc.getQualifierValue("Provider");
			if (!cc.getName().startsWith("HITACHI_"))
				continue;
			String name = cc.getName().substring("HITACHI_".length());
			if (!"java:com.ws.wbem.provider.jobservice.JobServiceProvider".equals(provider)) {
				assertEquals("java:com.elbelio.smi.providers." + name, provider, cc.getName());
				assertTrue(new File("src/main/java/com/elbelio/smi/providers/" + name + ".java").exists(), name);
				served++;
			}
		}
		assertTrue(served > 0);
	}
}
