/*
 * Single-method contract that returns a DumpPiece snapshot of the implementing object's state.
 */
package sse.ngts.common.core.internalmonitor;

/**
 * 可被内部监控取状态快照的对象。
 */
public interface InternalMonitorListener {
	DumpPiece outputDumpPiece();
}
