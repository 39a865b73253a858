package com.fenvaza.util.kaldi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fenvaza.crypto.StreamEncryption;
import com.fenvaza.util.PCNGUtil;
import com.fenvaza.util.kaldi.io.ArkDataReader;
import com.fenvaza.util.kaldi.io.InvalidArkDataException;
import com.fenvaza.util.kaldi.io.ScpArkDataReader;
import com.fenvaza.util.kaldi.io.SizesArkDataReader;
import com.fenvaza.util.kaldi.io.TextArkDataReader;
import com.fenvaza.util.kaldi.io.UnifiedArkDataReader;
import com.fenvaza.util.kaldi.io.UnifiedArkDataWriter;
import com.fenvaza.util.kaldi.io.entries.ScpEntry;
import com.fenvaza.util.kaldi.io.entries.ScpEntryImpl;
import com.fenvaza.util.kaldi.io.payload.Payload;
import com.fenvaza.util.kaldi.io.payload.PayloadParser;
import com.fenvaza.util.kaldi.io.payload.RawBytesPayload;
import com.fenvaza.util.kaldi.io.payload.RawBytesPayloadParser;
import com.fenvaza.util.kaldi.io.payload.containers.Base64PayloadParser;
import com.fenvaza.util.kaldi.io.payload.containers.BytesPayload;
import com.fenvaza.util.kaldi.io.payload.containers.BytesPayloadParser;
import com.fenvaza.util.kaldi.io.payload.containers.ContainerPayload;
import com.fenvaza.util.kaldi.io.payload.containers.DelimiterPayloadParser;
import com.fenvaza.util.kaldi.io.payload.containers.EncryptedPayloadParser;
import com.fenvaza.util.kaldi.io.payload.transformers.DecryptingPayloadTransformer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Ark/scp entries written and read back, their payloads (wave and flac: KaldiAudioPayloadTest), and KaldiArkCmd over a reader.
 */
public class KaldiArkTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final PayloadParser<BytesPayload<RawBytesPayload>> BYTES = new BytesPayloadParser<RawBytesPayload>(new RawBytesPayloadParser());

	private static ScpEntry<Payload> entry(String uttId, String data) {
		byte[] b = data.getBytes();
		return new ScpEntryImpl<Payload>(uttId, new RawBytesPayload(() -> new ByteArrayInputStream(b), (long) b.length));
	}

	private File file(String name, byte[] content) throws Exception {
		File f = new File(tmp.getRoot(), name);
		Files.write(f.toPath(), content);
		return f;
	}

	private static String text(Payload p) throws Exception {
		return new String(PCNGUtil.readAll(p.openRawStream()));
	}

	/** "uttId=content" of every entry, the content read through the containers' inner payloads. */
	private static <T extends Payload> List<String> readAll(ArkDataReader<T> reader) throws Exception {
		List<String> l = new ArrayList<String>();
		ScpEntry<T> e;
		while ((e = reader.next()) != null) {
			Payload p = e.getPayload();
			while (p instanceof ContainerPayload)
				p = ((ContainerPayload<?>) p).getPayload();
			l.add(e.getUttId() + "=" + text(p));
		}
		reader.close();
		return l;
	}

	@Test
	public void writesArkAndScpAndReadsThemBack() throws Exception {
		String ark = new File(tmp.getRoot(), "a.ark").getPath();
		String scp = new File(tmp.getRoot(), "a.scp").getPath();
		UnifiedArkDataWriter<Payload> w = new UnifiedArkDataWriter<Payload>();
		assertTrue(w.config("ark,scp:" + ark + ";" + scp));
		w.write(entry("u1", "fIlE_5:hello"));
		w.write(entry("u2", "fIlE_3:abc"));
		w.close();
		assertEquals("u1 fIlE_5:hellou2 fIlE_3:abc", new String(Files.readAllBytes(new File(ark).toPath())));
		assertEquals("u1 " + ark + ":3\nu2 " + ark + ":18\n", new String(Files.readAllBytes(new File(scp).toPath())));

		ArkDataReader<BytesPayload<RawBytesPayload>> r = ArkDataReader.Factory.instance.create("ark:" + ark, BYTES);
		assertTrue(r instanceof UnifiedArkDataReader);
		assertEquals("[u1=hello, u2=abc]", readAll(r).toString());
		r = ArkDataReader.Factory.instance.create("scp:" + scp, BYTES);
		assertTrue(r instanceof ScpArkDataReader);
		assertEquals("[u1=hello, u2=abc]", readAll(r).toString());
	}

	@Test
	public void formatRulesAndBadEntries() throws Exception {
		// scp alone: offsets counted without writing the ark, which is named by knownArk
		String scp = new File(tmp.getRoot(), "b.scp").getPath();
		UnifiedArkDataWriter<Payload> w = new UnifiedArkDataWriter<Payload>();
		assertTrue(w.config("scp:" + scp));
		assertTrue(!new UnifiedArkDataWriter<Payload>().config("sizes:x"));
		assertTrue(!new UnifiedArkDataWriter<Payload>().config("ark"));
		// a path holding a colon, read directly and through its scp
		File colon = file("x:y.ark", "u1 fIlE_5:hello".getBytes());
		assertEquals("[u1=hello]", readAll(ArkDataReader.Factory.instance.create("ark:" + colon, BYTES)).toString());
		assertEquals("[u1=hello]", readAll(ArkDataReader.Factory.instance.create("scp:" + file("x.scp", ("u1 " + colon + ":3\n").getBytes()), BYTES)).toString());
		w.setKnownArk("k.ark");
		w.write(entry("u1", "fIlE_5:hello"));
		w.write(entry("u2", "fIlE_3:abc"));
		w.close();
		assertEquals("u1 k.ark:3\nu2 k.ark:18\n", new String(Files.readAllBytes(new File(scp).toPath())));

		// a bad header in an ark: the reader resyncs on the next known uttid and drops that first chunk
		File ark = file("c.ark", "tfr.uid_01 fIlE_5:hellotfr.uid_02 fIlE_x:badtfr.uid_03 fIlE_2:oktfr.uid_04 fIlE_3:abc".getBytes());
		assertEquals("[tfr.uid_01=hello, tfr.uid_04=abc]", readAll(ArkDataReader.Factory.instance.create("ark:" + ark, BYTES)).toString());

		// through scp the header is checked when the payload is opened
		File bad = file("bad.bin", "fIlE_-3:abc".getBytes());
		File noSep = file("nosep.bin", new byte[2000]);
		File bscp = file("bad.scp", ("x1 " + bad + "\n\nno-space-line\nx2 " + noSep + "\n").getBytes());
		ScpArkDataReader<BytesPayload<RawBytesPayload>> sr = new ScpArkDataReader<BytesPayload<RawBytesPayload>>();
		sr.config("scp:" + bscp, BYTES);
		for (String id : new String[] { "x1", "x2" }) {
			ScpEntry<BytesPayload<RawBytesPayload>> e = sr.next();
			assertEquals(id, e.getUttId());
			try {
				text(e.getPayload().getPayload());
				fail("bad header accepted for " + id);
			} catch (InvalidArkDataException expected) {
			}
		}
		assertNull(sr.next());
		// get() of an earlier id closes and scans again from the start
		assertEquals("x1", sr.get("x1").getUttId());
		assertEquals("x2", ScpArkDataReader.getNextUttId(bscp, "x1"));
	}

	@Test
	public void payloads() throws Exception {
		// base64 inside bytes
		File ark = file("b64.ark", "u1 fIlE_8:aGVsbG8=".getBytes());
		assertEquals("[u1=hello]", readAll(ArkDataReader.Factory.instance.create("ark:" + ark,
				new BytesPayloadParser<>(new Base64PayloadParser<RawBytesPayload>(new RawBytesPayloadParser())))).toString());

		// delimiter, through scp file:offset
		File txt = file("t.txt", "junk\nhello\nworld".getBytes());
		File scp = file("d.scp", ("d1 " + txt + ":5\nd2 " + txt + ":11\n").getBytes());
		assertEquals("[d1=hello, d2=world]", readAll(ArkDataReader.Factory.instance.create("scp:" + scp,
				new DelimiterPayloadParser<RawBytesPayload>("\n", new RawBytesPayloadParser()))).toString());

		// encrypted inside bytes, and the decrypting transformer with a key file of one base64 line
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		KeyPair kp = kpg.generateKeyPair();
		StreamEncryption enc = new StreamEncryption();
		enc.initEncrypt(kp.getPublic());
		byte[] secret = enc.encrpyt("secret".getBytes());
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		baos.write(("e1 fIlE_" + secret.length + ":").getBytes());
		baos.write(secret);
		ark = file("enc.ark", baos.toByteArray());
		StreamEncryption dec = new StreamEncryption();
		dec.initDecrypt(kp.getPrivate());
		assertEquals("[e1=secret]", readAll(ArkDataReader.Factory.instance.create("ark:" + ark,
				new BytesPayloadParser<>(new EncryptedPayloadParser<RawBytesPayload>(cb -> cb.onCallBack(dec), new RawBytesPayloadParser())))).toString());
		File key = file("key.txt", (Base64.getEncoder().encodeToString(kp.getPrivate().getEncoded()) + "\n").getBytes());
		assertEquals("secret", new String(PCNGUtil.readAll(new DecryptingPayloadTransformer(key.getPath()).transform(new ByteArrayInputStream(secret)))));

	}

	@Test
	public void sizesTextAndCommandReaders() throws Exception {
		File dump = file("raw.bin", "helloabcxyz".getBytes());
		File sizes = file("s.txt", "s1 5\n\ns2 3 please IGNORE me\ns3 3 a note\n".getBytes());
		SizesArkDataReader sr = (SizesArkDataReader) ArkDataReader.Factory.instance.create("sizes:" + sizes + "," + dump, null);
		assertEquals("s1", sr.next().getUttId());
		ScpEntry<SizesArkDataReader.MyRawBytesPayload> e = sr.next();
		assertEquals("s3 xyz 8 a note", e.getUttId() + " " + text(e.getPayload()) + " " + e.getPayload().getStart() + " " + e.getPayload().getComment());
		assertNull(sr.next());
		sr.close();

		File scp = file("t.scp", "t1 hello  world \n".getBytes());
		TextArkDataReader tr = new TextArkDataReader();
		tr.config("scp:" + scp, null);
		assertEquals("hello  world", tr.next().getPayload().getTextData());
		tr.close();
		ArkDataReader<TextArkDataReader.TextPayload> copy = tr.createNew();
		assertEquals("hello  world", copy.next().getPayload().getTextData());
		copy.close();
		scp = file("c.scp", "c1 printf abc |\n".getBytes());
		assertEquals("[c1=abc]", readAll(ArkDataReader.Factory.instance.create("scp:" + scp, new RawBytesPayloadParser())).toString());
	}

	/** Delimited text arks (an empty field too), entries one a line, get of an earlier id, a sizes dump read entry by entry. */
	@Test
	public void delimitedArksAndRereads() throws Exception {
		File ark = file("t.ark", "t1 hello world\nt2 \nt3 third\n".getBytes());
		assertEquals("[t1=hello world, t2=, t3=third]", readAll(ArkDataReader.Factory.instance.create("ark:" + ark,
				new DelimiterPayloadParser<RawBytesPayload>("\n", new RawBytesPayloadParser()))).toString());
		ark = file("e.ark", "t1 a b<END>t2 c<END>".getBytes());
		assertEquals("[t1=a b, t2=c]", readAll(ArkDataReader.Factory.instance.create("ark:" + ark,
				new DelimiterPayloadParser<RawBytesPayload>("<END>", new RawBytesPayloadParser()))).toString());

		UnifiedArkDataReader<BytesPayload<RawBytesPayload>> r = (UnifiedArkDataReader) ArkDataReader.Factory.instance.create("ark:" + file("n.ark", "u1 fIlE_5:hello\nu2 fIlE_3:abc\n".getBytes()), BYTES);
		assertEquals("u2", r.get("u2").getUttId());
		assertEquals("hello", text(r.get("u1").getPayload().getPayload()));
		r.close();

		ArkDataReader<Payload> sr = ArkDataReader.Factory.instance.create("sizes:" + file("s.txt", "s1 5\ns2 3\n".getBytes()) + "," + file("raw.bin", "helloabc".getBytes()), null);
		for (String s : new String[] { "hello", "abc" }) {
			InputStream in = sr.next().getPayload().openRawStream();
			assertEquals(s, new String(PCNGUtil.readAll(in)));
			in.close();
		}
		sr.close();
	}

	@Test
	public void kaldiArkCmdOverReader() throws Exception {
		File ark = file("k.ark", "u1 fIlE_1:au2 fIlE_1:bu1 fIlE_1:cu3 fIlE_1:d".getBytes());
		final List<String> seen = new ArrayList<String>();
		KaldiArkCmd<BytesPayload<RawBytesPayload>> cmd = new KaldiArkCmd<BytesPayload<RawBytesPayload>>(ArkDataReader.Factory.instance.create("ark:" + ark, BYTES)) {
			@Override
			protected void beforeAllEntries() throws Exception {
				seen.add("before " + peek(0).getUttId() + " " + peek(4));
			}

			@Override
			protected boolean processEntry(ScpEntry<BytesPayload<RawBytesPayload>> entry) throws Exception {
				seen.add(entry.getUttId() + "=" + text(entry.getPayload().getPayload()) + "@" + getCurrentUttIndex());
				return true;
			}

			@Override
			protected void afterAllEntries() throws Exception {
				seen.add("after");
			}
		};
		cmd.addUttId2Watch("u2");
		cmd.run();
		assertEquals("[before u1 null, u2=b@1, u3=d@3, after]", seen.toString());
	}
}
