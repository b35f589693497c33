package com.veltetia.player.ui.account

import android.Manifest
import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.veltetia.player.VeltetiaApp
import com.veltetia.player.cloud.updateProfile
import com.veltetia.player.ui.AppViewModel
import com.veltetia.player.ui.theme.VeltetiaTheme
import com.veltetia.stubs.cloud.CloudStub
import com.veltetia.stubs.cloud.QrLogin
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** AccountScreen with the app's CloudClient against the cloud stand-in; NATIVE graphics so QR pictures have pixels. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class AccountScreenTest {
    private val stub = CloudStub(0).start()
    private val app = RuntimeEnvironment.getApplication() as VeltetiaApp
    private val client = app.container.cloudClient.apply { setBaseUrl(stub.baseUrl) }
    private val vm = AppViewModel(app)

    @After
    fun stop() = stub.stop()

    /** The screen as MainScreen opens it: sign-in actions through AppViewModel. */
    private fun show() {
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            VeltetiaTheme {
                AccountScreen(
                    client, {}, vm::requestCloudCode, vm::loginCloud, vm::registerCloud, vm::loginCloudWithEmailCode,
                    vm::setCloudCredentials, vm::resetCloudPassword, vm::redeemCloudCard, vm::logoutCloud,
                )
            }
        }
    }

    private fun signUp() = runBlocking {
        client.register("13800000001", "secret12", "a@example.com", client.requestCode("a@example.com", "register", "13800000001")!!)
    }

    private fun composeRoot(view: View): ViewRootForTest? = when (view) {
        is ViewRootForTest -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { composeRoot(view.getChildAt(it)) }
        else -> null
    }

    /** Nodes of every window (dialogs are windows of their own), last window last. */
    private fun nodes(): List<SemanticsNode> = WindowManagerGlobal.getInstance().windowViews.mapNotNull(::composeRoot)
        .flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true) }

    private fun SemanticsNode.labels() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    private fun shown(text: String) = nodes().any { text in it.labels() }

    private fun waitFor(what: String, done: () -> Boolean) {
        repeat(150) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (done()) return
            Thread.sleep(20)
        }
        error("no $what; on screen: ${nodes().flatMap { it.labels() }}")
    }

    private fun click(text: String) {
        waitFor(text) { shown(text) }
        nodes().last { text in it.labels() && SemanticsActions.OnClick in it.config }.config[SemanticsActions.OnClick].action!!()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun type(label: String, value: String) {
        nodes().first { SemanticsActions.SetText in it.config && it.labels().any { l -> l.startsWith(label) } }
            .config[SemanticsActions.SetText].action!!(AnnotatedString(value))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun registerAndLogIn() {
        show()
        click("注册")
        type("手机号", "13800000009")
        type("密码", "abc12345")
        type("邮箱", "x@example.com")
        click("获取验证码")
        waitFor("the code") { client.state.value.message.startsWith("开发测试验证码：") }
        type("邮箱验证码", client.state.value.message.substringAfter("："))
        click("注册")
        waitFor("the account") { shown("我的账号") }
        click("退出")
        click("登录")
        type("手机号", "13800000009")
        type("密码", "abc12345")
        click("登录")
        waitFor("the account") { shown("我的账号") }
        // What the home's account button reads.
        assertEquals("13800000009", vm.cloudState.value.user?.phone)
    }

    @Test
    fun shortPasswordIsRefusedWithTheScreensRuleBeforeAnyRequest() {
        show()
        click("注册")
        type("手机号", "13800000009")
        type("密码", "abc12")
        type("邮箱", "x@example.com")
        click("注册")
        waitFor("the rule") { shown("失败：密码需 8-64 位，且同时含字母和数字") }
        assertTrue(stub.store.accounts.isEmpty())
    }

    @Test
    fun signOutAnotherDevice() {
        signUp()
        stub.store.newSession(stub.store.accounts.single(), "平板", "android", "")
        show()
        waitFor("the other device") { shown("平板") }
        click("退出") // the device's, below the account's own
        click("退出") // the confirmation's
        waitFor("the list without it") { !shown("平板") }
        assertEquals(1, stub.store.sessions.size)
    }

    @Test
    fun savingNicknameAndBioKeepsTheAvatarUntouched() {
        signUp()
        runBlocking { client.updateProfile("", "", "data:image/png;base64,AAAA") }
        show()
        click("个人设置")
        type("昵称", "小知")
        type("个人简介", "听歌")
        click("保存")
        waitFor("the new name") { shown("小知") }
        val account = stub.store.accounts.single()
        assertEquals("听歌", account.bio)
        assertEquals("data:image/png;base64,AAAA", account.avatar)
    }

    @Test
    fun approvePendingDesktopQrLogin() {
        signUp()
        val qr = QrLogin("Windows 电脑", "windows", "1.0").also { stub.store.qrLogins[it.id] = it }
        // The camera stand-in's frame: the desktop's QR code.
        val m = QRCodeWriter().encode(qr.id, BarcodeFormat.QR_CODE, 240, 240)
        val frame = Bitmap.createBitmap(IntArray(240 * 240) { if (m[it % 240, it / 240]) -0x1000000 else -1 }, 240, 240, Bitmap.Config.ARGB_8888)
        File(app.filesDir, "camera").mkdirs()
        File(app.filesDir, "camera/frame.png").outputStream().use { frame.compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        show()
        click("扫一扫")
        waitFor("the desktop") { nodes().any { n -> n.labels().any { "Windows 电脑" in it && qr.verifyCode in it } } }
        click("确认登录")
        waitFor("the desktop among the devices") { shown("Windows 电脑") }
        assertEquals("approved", qr.status)
    }

    @Test
    fun buyPlanShowsThePaymentQrAndTheAccountStaysUnpaid() {
        signUp()
        show()
        click("立即开通")
        click("立即下单")
        waitFor("the payment QR") { shown("支付二维码") }
        click("关闭")
        assertFalse(runBlocking { client.refreshAccount() }.isMember)
        assertTrue(stub.store.orders.values.single().status == "pending")
    }
}
