package com.fenvaza.util;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * General helpers shared across the project.
 */
public class PCNGUtil {
	private static final Logger logger = Logger.getLogger(PCNGUtil.class);

	/** When this class was loaded: the start of the application, for all practical purposes. */
	public static final long CREATED_AT = System.currentTimeMillis();

	/** A process younger than this is taken as just restarted. */
	private static final long RECENT_RESTART_MS = 10 * 60 * 1000L;

	private static final Pattern REF = Pattern.compile("\\$\\{([^}]+)\\}");

	/** Copies everything from in to out; returns the number of bytes copied. Closes neither. */
	public static long readAll(InputStream in, OutputStream out) throws IOException {
		return readAll(in, out, -1);
	}

	/** Copies at most maxLen bytes (all when maxLen is negative) from in to out; returns the count. Closes neither. */
	public static long readAll(InputStream in, OutputStream out, long maxLen) throws IOException {
		byte[] buf = new byte[8192];
		long total = 0;
		int n;
		while ((maxLen < 0 || total < maxLen)
				&& (n = in.read(buf, 0, maxLen < 0 ? buf.length : (int) Math.min(buf.length, maxLen - total))) >= 0) {
			out.write(buf, 0, n);
			total += n;
		}
		return total;
	}

	/** Fills buf from in until it is full or the stream ends; returns the number of bytes read. */
	public static int readAll(InputStream in, byte[] buf) throws IOException {
		int total = 0;
		int n;
		while (total < buf.length && (n = in.read(buf, total, buf.length - total)) >= 0)
			total += n;
		return total;
	}

	/** The rest of the stream as bytes. The stream is not closed. */
	public static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		readAll(in, baos);
		return baos.toByteArray();
	}

	/** The content at this URL as bytes. */
	public static byte[] readAll(String url) throws IOException {
		try (InputStream in = new URL(url).openStream()) {
			return readAll(in);
		}
	}

	/** The file's content as text (platform charset). */
	public static String readAll(File f) throws IOException {
		return new String(readAll2(f));
	}

	/** The file's content as bytes. */
	public static byte[] readAll2(File f) throws IOException {
		return Files.readAllBytes(f.toPath());
	}

	/** One line read byte by byte (nothing past it is consumed), without its line end; null at the end of the stream. */
	public static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) >= 0 && b != '\n')
			baos.write(b);
		if (b < 0 && baos.size() == 0)
			return null;
		String s = baos.toString();
		return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
	}

	private interface ByteReader {
		int read() throws IOException;
	}

	/**
	 * The bytes before the separator (which is consumed). Null when the stream ends first or, with a
	 * positive maxLen, when maxLen bytes hold no separator.
	 */
	public static byte[] readTill(InputStream in, int separator, long maxLen) throws IOException {
		return readTill(in::read, separator, maxLen);
	}

	/** As readTill of a stream, from the file's current position. */
	public static byte[] readTill(RandomAccessFile raf, int separator, int maxLen) throws IOException {
		return readTill(raf::read, separator, maxLen);
	}

	private static byte[] readTill(ByteReader in, int separator, long maxLen) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		for (long read = 0; maxLen <= 0 || read < maxLen; read++) {
			int b = in.read();
			if (b < 0)
				return null;
			if ((byte) b == (byte) separator)
				return baos.toByteArray();
			baos.write(b);
		}
		return null;
	}

	/**
	 * Where the pattern starts in the stream (counted from the current position, after skipping from
	 * bytes), or -1 when the stream ends without it. totalBytesRead, when given, receives how many
	 * bytes were read.
	 */
	public static long search(InputStream in, byte[] pattern, int from, ObjectHolder<Long> totalBytesRead) throws IOException {
		skip(in, from);
		return search(in::read, pattern, from, totalBytesRead);
	}

	/** As search of a stream, from the file's current position. */
	public static long search(RandomAccessFile raf, byte[] pattern, int from) throws IOException {
		raf.seek(raf.getFilePointer() + from);
		return search(raf::read, pattern, from, null);
	}

	private static long search(ByteReader in, byte[] pattern, long pos, ObjectHolder<Long> totalBytesRead) throws IOException {
		// Knuth-Morris-Pratt, so no byte has to be read twice.
		int[] fail = new int[pattern.length];
		for (int i = 1, k = 0; i < pattern.length; i++) {
			while (k > 0 && pattern[i] != pattern[k])
				k = fail[k - 1];
			if (pattern[i] == pattern[k])
				k++;
			fail[i] = k;
		}
		long found = -1;
		int matched = 0;
		int b;
		while (matched < pattern.length && (b = in.read()) >= 0) {
			pos++;
			while (matched > 0 && (byte) b != pattern[matched])
				matched = fail[matched - 1];
			if ((byte) b == pattern[matched])
				matched++;
		}
		if (matched == pattern.length)
			found = pos - pattern.length;
		if (totalBytesRead != null)
			totalBytesRead.value = pos;
		return found;
	}

	/** The file named name in folder or any folder below it; null when there is none. */
	public static File search(File folder, String name) {
		File[] ff = folder.listFiles();
		if (ff == null)
			return null;
		Arrays.sort(ff);
		for (File f : ff)
			if (f.isFile() && f.getName().equals(name))
				return f;
		for (File f : ff) {
			if (f.isDirectory()) {
				File found = search(f, name);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/** Skips exactly n bytes; an EOFException when the stream ends first. */
	public static void skip(InputStream in, long n) throws IOException {
		while (n > 0) {
			long skipped = in.skip(n);
			if (skipped <= 0) {
				if (in.read() < 0)
					throw new EOFException("Stream ended with " + n + " bytes left to skip");
				skipped = 1;
			}
			n -= skipped;
		}
	}

	/** The array without its first n elements. */
	public static <T> T[] shift(T[] array, int n) {
		return Arrays.copyOfRange(array, Math.min(n, array.length), array.length);
	}

	/** The elements' strings with sep between them. */
	public static String join(Collection<?> c, String sep) {
		StringBuilder sb = new StringBuilder();
		for (Object o : c) {
			if (sb.length() > 0)
				sb.append(sep);
			sb.append(o);
		}
		return sb.toString();
	}

	/** The elements' strings with sep between them. */
	public static String join2(Object[] array, String sep) {
		return join(Arrays.asList(array), sep);
	}

	/** Lower-case hex, two digits a byte. */
	public static String bytesToHex(byte[] bb) {
		StringBuilder sb = new StringBuilder(bb.length * 2);
		for (byte b : bb)
			sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
		return sb.toString();
	}

	/** The bytes of hex text (either case); an IllegalArgumentException on an odd length or a non-hex digit. */
	public static byte[] hexToBytes(String hex) {
		if (hex.length() % 2 != 0)
			throw new IllegalArgumentException("Odd length of hex text: " + hex.length());
		byte[] bb = new byte[hex.length() / 2];
		for (int i = 0; i < bb.length; i++) {
			int hi = Character.digit(hex.charAt(2 * i), 16);
			int lo = Character.digit(hex.charAt(2 * i + 1), 16);
			if (hi < 0 || lo < 0)
				throw new IllegalArgumentException("Not a hex digit at " + (2 * i) + " of " + hex);
			bb[i] = (byte) (hi << 4 | lo);
		}
		return bb;
	}

	/** The four bytes of i, most significant first. */
	public static byte[] intToBytes(int i) {
		return new byte[] { (byte) (i >>> 24), (byte) (i >>> 16), (byte) (i >>> 8), (byte) i };
	}

	/** A 4-byte little-endian unsigned integer from the stream. */
	public static long readLittleEndian(InputStream in) throws IOException {
		long v = 0;
		for (int i = 0; i < 4; i++) {
			int b = in.read();
			if (b < 0)
				throw new EOFException("Stream ended inside a 4-byte integer");
			v |= ((long) b) << (8 * i);
		}
		return v;
	}

	/** True for "true", "yes", "y", "on" or "1", in any case, trimmed. */
	public static boolean isTrueString(String s) {
		return s != null && Arrays.asList("true", "yes", "y", "on", "1").contains(s.trim().toLowerCase());
	}

	/** True for "false", "no", "n", "off" or "0", in any case, trimmed. */
	public static boolean isFalseString(String s) {
		return s != null && Arrays.asList("false", "no", "n", "off", "0").contains(s.trim().toLowerCase());
	}

	/** Whether a setting's value says yes; null and anything else say no. */
	public static boolean isTrue(String s) {
		return isTrueString(s);
	}

	public static boolean isEmpty(Collection<?> c) {
		return c == null || c.isEmpty();
	}

	/** Removes every occurrence of o from c; a null o removes nothing. */
	public static <T> void remove(T o, Collection<? super T> c) {
		if (o != null)
			c.removeAll(Collections.singleton(o));
	}

	/**
	 * Letters, digits, '-', '_' and '.' are kept, anything else becomes '_'. Strict also turns '.'
	 * into '_', for a name that becomes one part of a dotted key or path.
	 */
	public static String toSafeFileName(String name, boolean strict) {
		return name.replaceAll(strict ? "[^A-Za-z0-9_-]" : "[^A-Za-z0-9._-]", "_");
	}

	/** An identifier-safe form: anything but letters, digits and '_' becomes '_'. */
	public static String toSafeTypeName(String name) {
		return name.replaceAll("[^A-Za-z0-9_]", "_");
	}

	/** The name with the suffix after its file name's last '.' replaced by (or, with no '.', given) newSuffix. */
	public static String replaceSuffix(String name, String newSuffix) {
		int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		int dot = name.lastIndexOf('.');
		return (dot > slash ? name.substring(0, dot) : name) + "." + newSuffix;
	}

	/** Every line end ("\r\n", "\r" or "\n") replaced by replacement. */
	public static String replaceNewLines(String s, String replacement) {
		return s == null ? null : s.replaceAll("\r\n|\r|\n", Matcher.quoteReplacement(replacement));
	}

	/** Each line of text with prefix in front. */
	public static String prependToLines(String prefix, String text) {
		return prefix + text.replaceAll("(\r\n|\r|\n)(?!$)", "$1" + Matcher.quoteReplacement(prefix));
	}

	/** The throwable's full stack trace as printed, causes included. */
	public static String getPrintableStackTrace(Throwable t) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		t.printStackTrace(pw);
		pw.flush();
		return sw.toString();
	}

	/** The frames one to a line, as a stack trace prints them. */
	public static String getPrintableStackTraceOnly(StackTraceElement[] stack) {
		StringBuilder sb = new StringBuilder();
		for (StackTraceElement e : stack)
			sb.append("\tat ").append(e).append('\n');
		return sb.toString();
	}

	/** Whether t or any of its causes is of type c. */
	public static boolean isExceptionInChain(Throwable t, Class<? extends Throwable> c) {
		for (int depth = 0; t != null && depth < 100; t = t.getCause(), depth++) {
			if (c.isInstance(t))
				return true;
			if (t.getCause() == t)
				break;
		}
		return false;
	}

	/** Moves a file or folder; falls back to a copy where a rename can't be done. False when it could not be moved. */
	public static boolean moveFile(File from, File to) {
		if (from.renameTo(to))
			return true;
		try {
			Files.move(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return true;
		} catch (IOException e) {
			logger.warn("Failed to move " + from.getAbsolutePath() + " to " + to.getAbsolutePath(), e);
			return false;
		}
	}

	/** Usable bytes on the volume of f (or of its nearest existing parent, when f doesn't exist yet). */
	public static long getFreeSpace(File f) {
		File d = f.getAbsoluteFile();
		while (d != null && !d.exists())
			d = d.getParentFile();
		return d == null ? 0 : d.getUsableSpace();
	}

	public static String getUserHome() {
		return System.getProperty("user.home");
	}

	public static String getUserName() {
		return System.getProperty("user.name");
	}

	public static String getHostName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (IOException e) {
			return InetAddress.getLoopbackAddress().getHostName();
		}
	}

	/** A DNS name (or e-mail address) trimmed, in lower case, without a trailing '.'. */
	public static String normalizeDNSName(String name) {
		if (name == null)
			return null;
		String s = name.trim().toLowerCase();
		return s.endsWith(".") ? s.substring(0, s.length() - 1) : s;
	}

	/** Calls back with each IPv4 address of this machine's interfaces that are up, loopback excluded. */
	public static void findValidLocalIP(CallBack<String> cb) {
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (!ni.isUp() || ni.isLoopback())
					continue;
				for (InetAddress a : Collections.list(ni.getInetAddresses()))
					if (a instanceof Inet4Address && !a.isLoopbackAddress() && !a.isLinkLocalAddress())
						cb.onCallBack(a.getHostAddress());
			}
		} catch (IOException e) {
			logger.warn("Failed to list the network interfaces", e);
		}
	}

	/** This machine's public IPv4 address when it has one, else its first private one; null when it has none. */
	public static String getPreferredLocalIP() {
		final ObjectHolder<String> pub = new ObjectHolder<String>();
		final ObjectHolder<String> priv = new ObjectHolder<String>();
		findValidLocalIP(new CallBack<String>() {
			public void onCallBack(String ip) {
				try {
					ObjectHolder<String> h = InetAddress.getByName(ip).isSiteLocalAddress() ? priv : pub;
					if (h.value == null)
						h.value = ip;
				} catch (IOException e) {
					logger.warn("Not an address: " + ip, e);
				}
			}
		});
		return pub.value != null ? pub.value : priv.value;
	}

	/** The machine id the host configurations use for the machine at ip. */
	public static String ip2MachineId(String ip) {
		return "quavibex-" + ip;
	}

	/** pid@host of this JVM. */
	public static String getJVMId() {
		return ManagementFactory.getRuntimeMXBean().getName();
	}

	/** Whether this machine is an Amazon EC2 instance, going by what the hypervisor and firmware tell. */
	public static boolean isInsideEC2() {
		for (String[] check : new String[][] { { "/sys/hypervisor/uuid", "ec2" },
				{ "/sys/devices/virtual/dmi/id/sys_vendor", "amazon" } }) {
			File f = new File(check[0]);
			try {
				if (f.canRead() && readAll(f).trim().toLowerCase().startsWith(check[1]))
					return true;
			} catch (IOException e) {
				logger.debug("Cannot read " + f, e);
			}
		}
		return false;
	}

	/** Whether this process started less than 10 minutes ago. */
	public static boolean isLikelyRecentlyRestarted() {
		return System.currentTimeMillis() - CREATED_AT < RECENT_RESTART_MS;
	}

	/** Configures log4j from log4j.properties in the working folder, else to the console. */
	public static void configureLog4J() {
		File f = new File("log4j.properties");
		if (f.exists())
			PropertyConfigurator.configure(f.getAbsolutePath());
		else
			BasicConfigurator.configure();
	}

	/** Hands each line to cb, trimmed; blank lines and lines starting with '#' are skipped. */
	public static void readStandardConfigFile(InputStream in, CallBack_WithException<String> cb) throws Exception {
		String line;
		BufferedReader r = new BufferedReader(new InputStreamReader(in));
		while ((line = r.readLine()) != null) {
			line = line.trim();
			if (line.length() > 0 && !line.startsWith("#"))
				cb.onCallBack(line);
		}
	}

	public static Object readObject(File f) throws IOException, ClassNotFoundException {
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(f))) {
			return in.readObject();
		}
	}

	public static void writeObject(File f, Object o) throws IOException {
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(f))) {
			out.writeObject(o);
		}
	}

	/** A file of this name in memory-backed /dev/shm when there is one, else in the temp folder. */
	public static File toTmpMemoryFile(String name) {
		File shm = new File("/dev/shm");
		return new File(shm.isDirectory() && shm.canWrite() ? shm : new File(System.getProperty("java.io.tmpdir")), name);
	}

	/** yyyy-MM-dd HH:mm:ss */
	public static String format(Date d) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d);
	}

	/** Two decimals, '.' as the point. */
	public static String displayCurrency(float amount) {
		return String.format(Locale.US, "%.2f", amount);
	}

	/** How a value refers to the value of key: ${key}. */
	public static String makeRefKey(String key) {
		return "${" + key + "}";
	}

	/** Each ${key} in val replaced by what resolver gives for key; references it gives null for stay. */
	public static String replaceRef(String val, ObjectCallBack<String, String> resolver) {
		if (val == null || !val.contains("${"))
			return val;
		Matcher m = REF.matcher(val);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String v;
			try {
				v = resolver.get(m.group(1));
			} catch (Exception e) {
				throw new RuntimeException("Failed to resolve " + m.group(), e);
			}
			m.appendReplacement(sb, Matcher.quoteReplacement(v != null ? v : m.group()));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	public static void warn(String msg) {
		logger.warn(msg);
	}

	public static void warn(String msg, Throwable t) {
		logger.warn(msg, t);
	}

	/** Runs task with name added to the current thread's name, restoring the name afterwards. */
	public static <T> T wrap4ThreadName(String name, ObjectObtainer<T> task) throws Exception {
		Thread t = Thread.currentThread();
		String old = t.getName();
		t.setName(old + " " + name);
		try {
			return task.obtain();
		} finally {
			t.setName(old);
		}
	}
}
