package sse.ngts.common.core;

/**
 * 与CS的一个会话，名称11位：PBU 5位 + 子组 3位 + 序号 3位。
 */
public interface ISession {
	String getName();
}
