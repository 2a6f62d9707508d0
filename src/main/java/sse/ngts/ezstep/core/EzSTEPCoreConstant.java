/*
 * Shared enums: three ways to fill gaps in a broadcast stream, and release levels whose getValue
 * gives 1, 2 and 3.
 */
package sse.ngts.ezstep.core;

/**
 * EzSTEP核心常量。
 */
public interface EzSTEPCoreConstant {

	/** 广播流缺口的补发方式：全传、续传、不传 */
	enum BCastReTransType {
		OPTION_BCASTTRANS_ALL, OPTION_BCASTTRANS_CONTINUE, OPTION_BCASTTRANS_NO
	}

	/** 发布级别，应用配置 app.releaseLevel */
	enum RELEASE_LEVEL {
		DEV(1), TEST(2), PRODUCT(3);

		private final int value;

		RELEASE_LEVEL(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}
}
