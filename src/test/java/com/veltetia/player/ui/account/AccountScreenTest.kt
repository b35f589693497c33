package com.veltetia.player.ui.account

import com.veltetia.player.cloud.signUp
import android.Manifest
import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.veltetia.player.AppStart
import com.veltetia.player.VeltetiaApp
import com.veltetia.player.cloud.updateProfile
import com.veltetia.stubs.cloud.CloudStub
import com.veltetia.stubs.cloud.QrLogin
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The account screen from the app's start (home's account icon), the app's CloudClient against the cloud stand-in; NATIVE graphics so QR pictures have pixels. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class AccountScreenTest {
    private val stub = CloudStub(0).start()
    private val app = RuntimeEnvironment.getApplication() as VeltetiaApp
    private val client = app.container.cloudClient.apply { setBaseUrl(stub.baseUrl) }
    private var start: AppStart? = null

    @After
    fun stop() {
        start?.close()
        stub.stop()
    }

    /** The app started and its account screen opened from the home's account icon ([icon]: 登录 or 我的账号). */
    private fun open(icon: String) = AppStart.granted("晴天").also { start = it; it.click(icon) }

    private fun signUp() = runBlocking { client.signUp() }

    @Test
    fun registerAndLogIn() {
        val s = open("登录")
        s.click("注册")
        s.type("手机号", "13800000009")
        s.type("密码", "abc12345")
        s.type("邮箱", "x@example.com")
        s.click("获取验证码")
        s.waitFor("the code") { client.state.value.message.startsWith("开发测试验证码：") }
        s.type("邮箱验证码", client.state.value.message.substringAfter("："))
        s.click("注册")
        s.waitFor("注册成功")
        s.click("退出")
        s.waitFor("登录 / 注册")
        s.type("手机号", "13800000009")
        s.type("密码", "abc12345")
        s.click("登录")
        s.waitFor("登录成功")
        s.click("返回")
        // The home's account icon reads logged in.
        s.waitFor("我的账号")
        assertEquals("13800000009", s.model.cloudState.value.user?.phone)
    }

    @Test
    fun shortPasswordIsRefusedWithTheScreensRuleBeforeAnyRequest() {
        val s = open("登录")
        s.click("注册")
        s.type("手机号", "13800000009")
        s.type("密码", "abc12")
        s.type("邮箱", "x@example.com")
        s.click("注册")
        s.waitFor("失败：密码需 8-64 位，且同时含字母和数字")
        assertTrue(stub.store.accounts.isEmpty())
    }

    @Test
    fun signOutAnotherDevice() {
        signUp()
        stub.store.newSession(stub.store.accounts.single(), "平板", "android", "")
        val s = open("我的账号")
        s.waitFor("平板")
        s.click("退出") // the device's, below the account's own
        s.click("退出") // the confirmation's
        s.waitFor("the list without it") { !s.shown("平板") }
        assertEquals(1, stub.store.sessions.size)
    }

    @Test
    fun savingNicknameAndBioKeepsTheAvatar() {
        signUp()
        runBlocking { client.updateProfile("", "", "data:image/png;base64,AAAA") }
        val s = open("我的账号")
        s.click("个人设置")
        s.type("昵称", "小知")
        s.type("个人简介", "听歌")
        s.click("保存")
        s.waitFor("资料已保存")
        val account = stub.store.accounts.single()
        assertEquals("小知" to "听歌", account.displayName to account.bio)
        assertEquals("data:image/png;base64,AAAA", account.avatar)
    }

    @Test
    fun approvePendingDesktopQrLogin() {
        signUp()
        val qr = QrLogin("Windows 电脑", "windows", "1.0").also { stub.store.qrLogins[it.id] = it }
        // The camera stand-in's frame: the desktop's QR code.
        val m = QRCodeWriter().encode(qr.id, BarcodeFormat.QR_CODE, 240, 240)
        val frame = Bitmap.createBitmap(IntArray(240 * 240) { if (m[it % 240, it / 240]) Color.BLACK else Color.WHITE }, 240, 240, Bitmap.Config.ARGB_8888)
        File(app.filesDir, "camera").mkdirs()
        File(app.filesDir, "camera/frame.png").outputStream().use { frame.compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val s = open("我的账号")
        s.click("扫一扫")
        s.waitFor("the desktop") { s.texts().any { "Windows 电脑" in it && qr.verifyCode in it } }
        s.click("确认登录")
        s.waitFor("Windows 电脑")
        assertEquals("approved", qr.status)
    }

    @Test
    fun buyPlanShowsThePaymentQrAndTheAccountStaysUnpaid() {
        signUp()
        val s = open("我的账号")
        s.click("立即开通")
        s.click("立即下单")
        s.waitFor("支付二维码")
        s.click("关闭")
        assertFalse(runBlocking { client.refreshAccount() }.isMember)
        assertEquals("pending", stub.store.orders.values.single().status)
    }
}
