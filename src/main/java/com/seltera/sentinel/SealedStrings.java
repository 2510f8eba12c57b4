/*
 * String table of the licence protocol: JSON key names and status or reason codes shared by the
 * app and the licence server. The shipped table was decoded at run time from data that is not in
 * this project, so every member holds a neutral token (its own name) instead; the stand-in server
 * reads the same constants, so both sides agree.
 */
package com.seltera.sentinel;

final class SealedStrings {
    private SealedStrings() {}

    // 响应信封：ok 标志、错误码、错误说明
    static final String okKey = "okKey";
    static final String errorCodeKey = "errorCodeKey";
    static final String errorMessageKey = "errorMessageKey";

    // 下发授权：ok 标志、凭据、密钥（两个备选字段）、服务器时间（秒）
    static final String responseOkField = "responseOkField";
    static final String credentialField = "credentialField";
    static final String licenseKeyField = "licenseKeyField";
    static final String licenseKeyAltField = "licenseKeyAltField";
    static final String serverTimeField = "serverTimeField";

    // 订单：状态、密钥、过期时间（秒）、原因
    static final String decodedString29 = "decodedString29";
    static final String decodedString16 = "decodedString16";
    static final String decodedString42 = "decodedString42";
    static final String decodedString32 = "decodedString32";
    // 订单状态：已确认、没被确认、超时、失败、取消、已提交付款声明
    static final String decodedString59 = "decodedString59";
    static final String decodedString60 = "decodedString60";
    static final String decodedString61 = "decodedString61";
    static final String decodedString62 = "decodedString62";
    static final String decodedString63 = "decodedString63";
    static final String decodedString64 = "decodedString64";

    // 支付配置：套餐对象、套餐数组、id、名称、价格（分）
    static final String decodedString33 = "decodedString33";
    static final String decodedString44 = "decodedString44";
    static final String decodedString24 = "decodedString24";
    static final String decodedString54 = "decodedString54";
    static final String decodedString45 = "decodedString45";

    // 按手机号查询的授权列表；配对码
    static final String decodedString55 = "decodedString55";
    static final String decodedString18 = "decodedString18";

    // 停用原因：已迁移到另一台设备、已到期、已停用
    static final String decodedString68 = "decodedString68";
    static final String decodedString69 = "decodedString69";
    static final String decodedString70 = "decodedString70";

    // 反馈：截图字段与回执计数
    static final String keyMimeType = "keyMimeType";
    static final String keyName = "keyName";
    static final String keyData = "keyData";
    static final String keyUploadedCount = "keyUploadedCount";
    static final String keyDroppedCount = "keyDroppedCount";
    static final String keyTruncated = "keyTruncated";

    // SIM 列表
    static final String slotKey = "slotKey";
    static final String carrierKey = "carrierKey";
    static final String numberKey = "numberKey";
    static final String sourceKey = "sourceKey";
    static final String noteKey = "noteKey";
}
