package sse.ngts.common.core.model;

/**
 * 可在表格中显示的模型对象的标记。
 */
public interface Model {
}
