/*
 * Field names and values of the order and phone-query answers of the licence server, and the
 * three pay modes. The app and the stand-in server both read these constants.
 */
package com.seltera.sentinel;

final class LicenseProtocol {
    private LicenseProtocol() {}

    // 订单
    static final String ORDER_NO = "orderNo";
    static final String PLAN_ID = "planId";
    static final String PLAN_NAME = "planName";
    static final String PRICE = "price";
    static final String PRICE_TEXT = "priceText";
    static final String PAY_SUBJECT = "paySubject";
    static final String PAY_TYPE = "payType";
    static final String QR_IMAGE = "qrImage";
    static final String PAY_URL = "payUrl";
    static final String PAYEE = "payee";
    static final String PAY_HINT = "payHint";
    static final String EXPIRE_AT = "expireAt";

    // 按手机号查询的一条授权
    static final String MASKED_KEY = "maskedKey";
    static final String VALID_UNTIL = "validUntil";
    static final String REMAIN_TEXT = "remainText";
    static final String BOUND_DEVICE = "boundDevice";

    // 支付配置里的收款方式：真收款码 / 关闭 / 本机调试
    static final String PAY_MODE = "payMode";
    static final String MINT = "mint";
    static final String OFF = "off";
    static final String TEST = "test";
}
