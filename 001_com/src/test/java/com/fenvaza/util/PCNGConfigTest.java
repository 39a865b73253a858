package com.fenvaza.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** PCNGConfig read from its files, overridden per thread, with listeners, re_init and scripted values. */
public class PCNGConfigTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void filesListenersReinitAndTypedValues() throws Exception
	{
		File dir = tmp.getRoot();
		ConfigFiles.write(dir, "pcng.config.dyn", "b=dyn");
		ConfigFiles.write(dir, "pcng.config.1", "c=one");
		ConfigFiles.write(dir, "pcng.config.3", "c=three", "gap=read");
		ConfigFiles.write(dir, "site.local", "d=local", "b=site");
		PCNGConfig cfg = ConfigFiles.init(dir, "a=1", "b=main", "ref=x-${b}-${c}", "hours=60*60", "half=7/2",
				"list.0=p", "list.1=q", "list.3=hidden", "seq=s0", "seq.1=s1", "flag= TRUE ", "yes=yes",
				"when=2024-01-02 15:04:05", "when2=20240102 150405", "noon=2024-01-02 12:30:00", "pcng.local.config=" + new File(dir, "site.local").getAbsolutePath());

		// .dyn beats the main file, .1 is read, .3 is not (numbering stops at the gap), the local file wins last
		assertEquals("site", cfg.getConfig("b"));
		assertEquals("one", cfg.getConfig("c"));
		assertNull(cfg.getConfig("gap"));
		assertEquals("local", cfg.getConfig("d"));
		assertEquals("x-site-one", cfg.getConfig("ref"));
		assertEquals("dflt-one", cfg.getConfig("nothing", "dflt-${c}"));
		assertFalse(cfg.getConfig("hostname").isEmpty());

		// typed getters: scripts through the JavaScript engine, BeanShell for java: names, defaults
		assertEquals(3600, cfg.getConfigAsInt("hours"));
		assertEquals(3600L, cfg.getConfigAsLong("hours"));
		assertEquals(3, cfg.getConfigAsInt("half"));
		assertEquals(7, cfg.getConfigAsInt("missing", 7));
		assertEquals(9, cfg.getConfigAsInt(9, "missing", "deeper"));
		assertEquals(1, cfg.getConfigAsInt(9, "a", "x", "y"));
		assertEquals("3", cfg.getConfig("java:1+2"));
		assertTrue(cfg.getConfigAsBoolean("flag"));
		assertFalse(cfg.getConfigAsBoolean("yes"));
		assertTrue(cfg.getConfigAsBoolean("missing", true));
		assertEquals(2.5f, cfg.getConfigAsFloat("missing", 2.5f), 0f);
		assertEquals(Arrays.asList("p", "q"), cfg.getConfigAsList("list"));
		assertEquals(Arrays.asList("s0", "s1"), cfg.getConfigSeq("seq"));
		assertEquals(Arrays.asList("s0"), cfg.getConfigAsArray("seq", ","));
		assertEquals(cfg.getConfigAsDate("when"), cfg.getConfigAsDate("when2"));
		assertEquals(2, cfg.getConfigAsDate("when").getDate());
		assertEquals(12, cfg.getConfigAsDate("noon").getHours());
		assertTrue(cfg.getConfigAsRegex("ref").matcher("x-site-one").matches());

		// listeners hear real changes and deletions only
		final List<String> heard = Collections.synchronizedList(new ArrayList<String>());
		cfg.add(new ConfigListener()
		{
			public void onChange(String name, String value)
			{
				heard.add(name + "=" + value);
			}

			public void onDelete(String name)
			{
				heard.add("-" + name);
			}
		});
		assertEquals("1", cfg.setConfig("a", "2"));
		cfg.setConfig("a", "2");
		cfg.deleteConfig("a");
		cfg.deleteConfig("a");
		assertEquals(Arrays.asList("a=2", "-a"), heard);

		// re_init reads edited files again; set values and deletions are gone
		cfg.setConfig("temp", "x");
		ConfigFiles.write(dir, "pcng.config.1", "c=uno");
		final List<Properties> reloaded = new ArrayList<Properties>();
		cfg.addReInitCallBack(p -> reloaded.add(p));
		cfg.re_init();
		assertEquals("uno", cfg.getConfig("c"));
		assertNull(cfg.getConfig("temp"));
		assertEquals("1", cfg.getConfig("a"));
		assertEquals(1, reloaded.size());
	}

	@Test
	public void threadOverridesWinAndTravelWithCarriedTasks() throws Exception
	{
		final PCNGConfig cfg = ConfigFiles.init(tmp.getRoot(), "k=base", "v=${java:1+2}");
		final ObjectHolder<String> carried = new ObjectHolder<String>();
		final ObjectHolder<String> notCarried = new ObjectHolder<String>();
		String inside = PCNGConfig.wrap4ThreadLocal("k", "outer", () -> {
			// the newest provider is asked first; base only turns the providers off
			assertEquals("inner", PCNGConfig.wrap4ThreadLocal(() -> cfg.getConfig("k"), Collections.singletonMap("k", "inner")));
			assertEquals("base", PCNGConfig.wrap4BaseConfigOnly(() -> cfg.getConfig("k")));
			assertTrue(cfg.getAllKnownPropNames("k").contains("k"));
			Thread t1 = new Thread(PCNGConfig.carryThreadLocals((Runnable) () -> carried.value = cfg.getConfig("k")));
			Thread t2 = new Thread(() -> notCarried.value = cfg.getConfig("k"));
			t1.start();
			t2.start();
			t1.join();
			t2.join();
			return cfg.getConfig("k");
		});
		assertEquals("outer", inside);
		// a carried task run on the caller's own thread leaves the caller's overrides in place
		assertEquals("outer", PCNGConfig.wrap4ThreadLocal("k", "outer", () -> {
			PCNGConfig.carryThreadLocals((Runnable) () -> {}).run();
			return cfg.getConfig("k");
		}));
		assertEquals("outer", carried.value);
		assertEquals("base", notCarried.value);
		assertEquals("base", cfg.getConfig("k"));
		assertFalse(cfg.isThreadLocalOverriden("k"));
		// references to java: names run from files but not from overrides
		assertEquals("3", cfg.getConfig("v"));
		assertEquals("${java:1+2}", PCNGConfig.wrap4ThreadLocal("v", "${java:1+2}", () -> cfg.getConfig("v")));
	}
}
