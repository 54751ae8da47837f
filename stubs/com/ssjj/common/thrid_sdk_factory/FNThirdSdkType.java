// Stand-in for the store SDK factory's store types (billing, not rebuilt).
package com.ssjj.common.thrid_sdk_factory;

public enum FNThirdSdkType {
    HUAWEI,
    ONESTORE
}
