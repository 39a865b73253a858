package com.fenvaza.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fenvaza.businessobjects.MasterEncryptionEntry;
import com.fenvaza.util.PCNGConfig;
import com.fenvaza.util.PCNGUtil;

import java.util.Map;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * CryptoUtils (general encryption), CryptoUtils2 (fields with a key) and MasterEncryption (a master
 * key from two parts) through the registered CryptoWorkerChain.
 */
public class CryptoUtilsTest {

	@BeforeClass
	public static void config() {
		Properties p = new Properties();
		p.setProperty("general.encrypt.shared.secret", "00112233445566778899aabbccddeeff00112233445566778899aabbccddeeff");
		p.setProperty("general.encrypt.result.ttl", "3600000");
		PCNGConfig.getInstance().load(p);
	}

	@Test
	public void generalEncryptionRoundTripsAndExpires() throws Exception {
		final CryptoUtils cu = CryptoUtils.getInstance();
		String e = cu.generalEncrypt("a,b");
		assertEquals("a,b", cu.generalDecrypt(e));

		// the clear time stamp is checked against the configured ttl, unless the check is turned off
		final String old = (System.currentTimeMillis() - 7200000L) + e.substring(e.indexOf('.'));
		try {
			cu.generalDecrypt(old);
			fail("too old accepted");
		} catch (RuntimeException expected) {
			assertEquals("Encrypted result is too old", expected.getMessage());
		}
		assertEquals("a,b", CryptoUtils.disableExpireCheck(() -> cu.generalDecrypt(old)));

		// a cipher registered for a purpose, without the time stamp
		cu.registerCipher("p1", new CryptoUtils.MyCipherPair("000102030405060708090a0b0c0d0e0f"));
		String ep = cu.generalEncrypt("x", "p1", false);
		assertEquals("x", cu.generalDecrypt(ep, 0, "p1", true));
		try {
			cu.generalDecrypt(ep);
			fail("no time stamp accepted");
		} catch (RuntimeException expected) {
		}
	}

	@Test
	public void fieldAndMasterEncryption() throws Exception {
		String field = CryptoUtils2.encrypt("field key").get("4111, 1111");
		assertEquals("4111, 1111", CryptoUtils2.decrypt("field key", field));
		try {
			assertNotEquals("4111, 1111", CryptoUtils2.decrypt("other key", field));
		} catch (Exception expected) {
		}

		MasterEncryption me = new MasterEncryption();
		CryptoWorkerChain chain = new CryptoWorkerChain();
		CryptoWorkerRegistra.getInstance().replace(CryptoWorkerRegistra.WELL_KNOWN_MASTER_ENCRYPTION, chain);
		chain.add(me);
		assertSame(me, MasterEncryption.find());
		try {
			chain.encrypt("secret");
			fail("encrypted before a master key was added");
		} catch (RuntimeException expected) {
		}

		MasterEncryptionEntry mee = new MasterEncryptionEntry("k1", PCNGUtil.bytesToHex(CryptoUtils2.createSalt()),
				PCNGUtil.bytesToHex(CryptoUtils2.createSalt()));
		String part1 = CryptoUtils2.createKey(CryptoUtils.AES_KEY_SIZE);
		Map<String, String> part2s = MasterEncryption.splitComboStrToPart2Map("k1=part+two&all=default");
		assertEquals("default", MasterEncryption.getMasterKey_Part2(part2s, "k2"));
		assertEquals("{all=plain}", MasterEncryption.splitComboStrToPart2Map("plain").toString());
		me.addMasterKey(mee, part1, MasterEncryption.getMasterKey_Part2(part2s, "k1"));
		assertFalse(chain.isAvaialble());
		me.onAllKeysLoaded();
		assertTrue(chain.isAvaialble() && me.isLoaded("k1"));
		String enc = chain.encrypt("secret");
		assertEquals("secret", chain.decrypt(enc));
		try {
			me.addMasterKey(mee, part1, "part two");
			fail("same master key added twice");
		} catch (RuntimeException expected) {
		}

		// the same two parts give the same master key; another part2 does not
		MasterEncryption me2 = new MasterEncryption();
		me2.addMasterKey(mee, part1, "part two");
		assertEquals("secret", me2.decrypt(enc));
		MasterEncryption me3 = new MasterEncryption();
		me3.addMasterKey(mee, part1, "default");
		try {
			assertNotEquals("secret", me3.decrypt(enc));
		} catch (Exception expected) {
		}
	}
}
