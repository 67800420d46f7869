/* STAND-IN for CDT (not served by any registry here): a plain version written from its callers in the PrideFen plug-in. */
package org.eclipse.cdt.dsf.mi.service.command.output;

import java.util.List;
import java.util.Map;

import org.eclipse.debug.core.model.MemoryByte;

/**
 * The reply to -data-read-memory-bytes: memory=[{begin,offset,end,contents}, ...]. Bytes that no
 * block covers are returned without the READABLE flag.
 */
public class MIDataReadMemoryBytesInfo extends MIInfo {
	private final MemoryByte[] fBlock;

	public MIDataReadMemoryBytesInfo(MIOutput output, int size, int wordSize) {
		super(output);
		fBlock = new MemoryByte[size * wordSize];
		for (int i = 0; i < fBlock.length; i++) {
			fBlock[i] = new MemoryByte((byte) 0, (byte) 0);
		}
		Object memory = output.getMIResultRecord() == null ? null : output.getMIResultRecord().getResults().get("memory"); //$NON-NLS-1$
		if (!(memory instanceof List)) {
			return;
		}
		long base = -1;
		for (Object item : (List<?>) memory) {
			Map<?, ?> block = (Map<?, ?>) item;
			long begin = Long.decode((String) block.get("begin")); //$NON-NLS-1$
			long offset = Long.decode((String) block.get("offset")); //$NON-NLS-1$
			String contents = (String) block.get("contents"); //$NON-NLS-1$
			if (base < 0) {
				base = begin + offset;
			}
			for (int i = 0; i + 1 < contents.length(); i += 2) {
				long index = begin + offset + i / 2 - base;
				if (index >= 0 && index < fBlock.length) {
					fBlock[(int) index] = new MemoryByte((byte) Integer.parseInt(contents.substring(i, i + 2), 16));
				}
			}
		}
	}

	public MemoryByte[] getMIMemoryBlock() {
		return fBlock;
	}
}
