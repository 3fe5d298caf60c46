package cn.ixvito.android.yyk.remote.response;

/**
 * 返回操作结果确认信息
 */
public class SimpleResult extends BaseResult {
}
