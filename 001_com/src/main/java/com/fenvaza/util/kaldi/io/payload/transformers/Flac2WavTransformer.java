package com.fenvaza.util.kaldi.io.payload.transformers;

import com.fenvaza.util.ExternalCmd;
import com.fenvaza.util.io.DataTransformer;
import com.fenvaza.util.os.CommandRunnerUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class Flac2WavTransformer implements DataTransformer {

	@Override
	public InputStream transform(final InputStream payload) throws Exception {
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// sox reads FLAC from stdin ("-") and writes WAV to stdout ("-"). The full WAV output is
		// buffered in memory.
		final ExternalCmd cmd = ExternalCmd.fromAbsoluteSafeCmd("sox -t flac - -t wav -");
		CommandRunnerUtil.execute(payload, cmd, baos);
		return new ByteArrayInputStream(baos.toByteArray());
	}

}
