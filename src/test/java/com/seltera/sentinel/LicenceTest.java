package com.seltera.sentinel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.seltera.sentinel.ServicesTest.await;
import static com.seltera.sentinel.ServicesTest.find;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

/** The 授权 page against the refusing licence/billing stand-in; the licence check stays in force. */
@RunWith(RobolectricTestRunner.class)
public class LicenceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private LicenceServer server;
    private MainActivity main;
    private View page;

    @Before
    public void openLicencePage() {
        server = new LicenceServer();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Settings (the gear) › 修改授权服务器地址 points the app at the stand-in.
        main.topBar.getChildAt(main.topBar.getChildCount() - 1).performClick();
        Dialog settings = ShadowDialog.getLatestDialog();
        find(settings.getWindow().getDecorView(), "修改授权服务器地址").performClick();
        AlertDialog address = ShadowAlertDialog.getLatestAlertDialog();
        ServicesTest.first(address.getWindow().getDecorView(), EditText.class).setText(server.url());
        address.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(find(settings.getWindow().getDecorView(), server.url()));
        settings.dismiss();
        find(main.getWindow().getDecorView(), "授权").performClick();
        page = main.licenseView.getRootView();
        await(() -> server.requests.contains("/api/pay/config") && find(page, "…本机调试") != null);
    }

    @After
    public void stopServer() {
        main.licenseView.hide();
        server.stop();
    }

    @Test
    public void pageShowsTheUnofficialPackageStateAndTheDeviceCode() {
        assertNotNull(find(main.getWindow().getDecorView(), "非官方安装包，授权不可用 · 点这里查看"));
        assertNotNull(find(page, "非官方安装包"));
        assertNotNull(find(page, "…设备码 " + LicenseManager.getDeviceCode(main)));
        assertNotNull(find(page, "尚未激活"));
        assertFalse(LicenseManager.isActive());
    }

    @Test
    public void aTypedKeyIsSentToTheServerAndItsRefusalShown_anEmptyOneIsRefusedAtOnce() {
        find(page, "打开找回 / 转移").performClick();
        find(page, "用它激活这台手机").performClick();
        assertNotNull(find(page, "请先填入密钥。"));
        assertFalse(server.requests.contains("/api/activate"));

        EditText key = hinted(page, "NWO2-XXXX-XXXX-XXXX-XXXX");
        key.setText("NWO2-ABCD-EFGH-JKMN-PQRS");
        find(page, "用它激活这台手机").performClick();
        await(() -> find(page, "授权服务器拒绝了这台设备（本服务不签发授权）") != null);
        assertTrue(server.requests.contains("/api/activate"));
        assertEquals(LicenseManager.STATE_BAD_SIGNATURE, LicenseManager.getState());
    }

    @Test
    public void anOrderWaitsForPaymentAndEndsUnpaidWhenItTimesOut() {
        // Two seconds (the server counts whole seconds): the first query still finds it open.
        server.orderLifeSeconds = 2;
        find(page, "生成支付二维码（本机调试，不会真收到钱）").performClick();
        await(() -> server.requests.contains("/api/order/status") && find(page, "等待支付…") != null);
        assertNotNull(find(page, "…模拟支付"));
        awaitTicking(() -> find(page, "…订单已超时") != null);
        assertFalse(LicenseManager.isActive());
    }

    @Test
    public void aPaidOrderWithoutAKeyIsAskedAgain() {
        find(page, "生成支付二维码（本机调试，不会真收到钱）").performClick();
        await(() -> find(page, "等待支付…") != null);
        server.paid = true;
        awaitTicking(() -> find(page, "支付已确认！正在激活…") != null);
        long asked = server.requests.stream().filter("/api/order/status"::equals).count();
        awaitTicking(() -> server.requests.stream().filter("/api/order/status"::equals).count() > asked);
        assertFalse(LicenseManager.isActive());
    }

    @Test
    public void aClaimedPaymentWaitsForTheAdminAndStaysUnpaid() {
        server.payType = LicenseProtocol.MINT;
        find(page, "生成支付二维码（本机调试，不会真收到钱）").performClick();
        await(() -> server.requests.contains("/api/order/status") && find(page, "…扫码支付") != null);
        find(page, "我已完成支付").performClick();
        // The claim is sent, the button greys out and the order is asked again: still unpaid.
        awaitTicking(() -> server.requests.contains("/api/order/paid")
                && server.requests.lastIndexOf("/api/order/status") > server.requests.indexOf("/api/order/paid")
                && find(page, "…已收到你的付款声明") != null);
        assertFalse(find(page, "已提交，等管理员确认").isEnabled());
        assertFalse(LicenseManager.isActive());
    }

    @Test
    public void theRecoveryWaysReachTheServerAndShowItsRefusal() {
        // The phone saved on the page fills the recovery page's phone fields.
        hinted(page, "手机号（填了才能在换手机后凭订单找回）").setText("13900001111");
        find(page, "保存").performClick();
        assertEquals("13900001111", ActivationHelper.getSavedPhone(main));
        assertNotNull(find(page, "…手机号已保存"));
        find(page, "打开找回 / 转移").performClick();

        hinted(page, "6 位数字").setText("12345");
        find(page, "转到这台手机").performClick();
        assertNotNull(find(page, "…配对码是 6 位数字"));
        hinted(page, "6 位数字").setText("123456");
        find(page, "转到这台手机").performClick();
        await(() -> server.requests.contains("/api/pair/redeem") && find(page, "授权服务器拒绝了这台设备（本服务不签发授权）") != null);

        find(page, "用它找回").performClick();
        assertNotNull(find(page, "订单号和手机号都要填。"));
        hinted(page, "订单号").setText("T1000");
        find(page, "用它找回").performClick();
        await(() -> server.requests.contains("/api/recover/order"));

        find(page, "查询").performClick();
        await(() -> server.requests.contains("/api/recover/phone") && find(page, "正在查询…") == null);
        // Each of the three sections shows the refusal under its own button.
        assertEquals(3, count(page, "授权服务器拒绝了这台设备（本服务不签发授权）"));
        assertFalse(LicenseManager.isActive());
    }

    @Test
    public void theBackgroundCheckIsRefusedCountedAndCopiedWithTheLicenceInfo() {
        ShadowSystemClock.advanceBy(Duration.ofMinutes(31));
        int failures = ActivationHelper.consecutiveFailures;
        // The keep-alive service checks every 5 s.
        ServiceController<KeepAliveService> service = Robolectric.buildService(KeepAliveService.class).create();
        await(() -> ActivationHelper.consecutiveFailures == failures + 1 && !ActivationHelper.syncing);
        assertTrue(server.requests.contains("/api/heartbeat"));
        find(page, "复制授权信息").performClick();
        ClipboardManager clip = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        String info = clip.getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(info.contains("状态：非官方安装包"));
        assertTrue(info.contains("授权服务器拒绝了这台设备"));

        // After a failure it waits a minute before the next check.
        long checks = server.requests.stream().filter("/api/check"::equals).count();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        await(() -> server.requests.stream().filter("/api/check"::equals).count() == checks + 1
                && !ActivationHelper.syncing);
        assertEquals(checks + 1, server.requests.stream().filter("/api/check"::equals).count());
        service.destroy();
    }

    @Test
    public void clearingAsksFirstAndTheThreeMenusStayLocked() {
        main.licenseView.showClearDialog();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("「双网对比」「网络测试」「AI 诊断」会立刻锁上"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(find(page, "已清除本机授权。"));
        assertNotNull(find(page, "非官方安装包"));

        find(page, "关闭").performClick();
        View screen = main.getWindow().getDecorView();
        for (String menu : new String[]{"双网对比", "网络测试", "AI 诊断"}) {
            main.licenseView.hide();
            find(screen, menu).performClick();
            assertEquals("「" + menu + "」需要授权，先在「授权」页激活", ShadowToast.getTextOfLatestToast());
            assertTrue(main.licenseView.isShowing());
        }
    }

    /** Like await, letting the main looper's clock run a second each round (the order polls). */
    private static void awaitTicking(BooleanSupplier cond) {
        await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return cond.getAsBoolean();
        });
    }

    private static int count(View v, String text) {
        int n = v instanceof android.widget.TextView && v.getVisibility() == View.VISIBLE
                && text.equals(((android.widget.TextView) v).getText().toString()) ? 1 : 0;
        if (v instanceof ViewGroup && v.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) n += count(((ViewGroup) v).getChildAt(i), text);
        }
        return n;
    }

    private static EditText hinted(View v, String hint) {
        if (v instanceof EditText && hint.equals(String.valueOf(((EditText) v).getHint()))) return (EditText) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = hinted(((ViewGroup) v).getChildAt(i), hint);
                if (e != null) return e;
            }
        }
        return null;
    }
}
