package com.fenvaza.util.tools;

import com.fenvaza.util.CommandLineParameter;
import com.fenvaza.util.CommandLineUtil;
import com.fenvaza.util.PCNGUtil;

import java.io.PrintStream;

public class FileAppendingTool {

	/**
	 * Both inputs are trimmed. Output is written, as s1 then s2 on separate lines, only when s2 is
	 * not already a substring of s1. Otherwise output is not touched.
	 */
	public void process(final String in1, final String in2, final String output) throws Exception {
		final String s1 = new String(PCNGUtil.readAll(CommandLineUtil.open4Read(in1))).trim();
		final String s2 = new String(PCNGUtil.readAll(CommandLineUtil.open4Read(in2))).trim();
		if (!s1.contains(s2)){
			log("Exception like: File |" + in1 + "| does NOT contain |" + in2 + "|, combing them as write to |" + output + "|");
			PrintStream ps = CommandLineUtil.open4Write2(output);
			ps.println(s1);
			ps.println(s2);
			ps.close();
			log("Wrote to " + output);
		}
	}
	
	
	private static void log(final String msg) {
		System.err.println(msg);
	}
	
	private static String help() {
		return "Usage: java " + FileAppendingTool.class.getName() + " cert1 root-certs output<if any>\nExample: " + //
				FileAppendingTool.class.getName() + " /etc/pki/tls/certs/wildcard_acme.example.crt "+//
				"/etc/pki/tls/certs/gd_bundle-g2-g1.crt " +//
				"/etc/pki/tls/certs/wildcard_acme.example.crt";
	}
	public static void main(String[] args) throws Exception {
		final FileAppendingTool t =new FileAppendingTool();
		// After options are taken, exactly three positional arguments must remain: first file,
		// second file, output.
		args = CommandLineParameter.parseParam2Obj(args, new Object[]{t});
		if (args.length!=3){
			log(help());System.exit(1);
		}
		t.process(args[0],args[1],args[2]);
	}
}
