package cn.ixvito.android.yyk.remote.entity;

/**
 * 占位Entity
 */
public class EmptyEntity {
}
