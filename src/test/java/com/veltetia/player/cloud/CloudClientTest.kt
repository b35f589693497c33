/*
 * Drives CloudClient against a CloudStub reached over real HTTP, covering sign-up and login, token
 * refresh, QR device approval, session revocation and what an unpaid account may use. Each test
 * starts its own stub and points the app container's client at it with setBaseUrl. The stub's
 * in-memory store is read or edited directly, both to check server state and to set up cases the
 * client cannot make itself. Failures are caught through refused, then read as a user message, an
 * error code or an HTTP status.
 */
package com.veltetia.player.cloud

import com.veltetia.player.VeltetiaApp

import android.content.Context
import com.veltetia.stubs.cloud.CloudStub
import com.veltetia.stubs.cloud.LedgerEntry
import com.veltetia.stubs.cloud.QrLogin
import com.veltetia.stubs.cloud.now
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The client against the stand-in server (stubs/cloud) over real HTTP on a free local port. */
@RunWith(RobolectricTestRunner::class)
class CloudClientTest {
    private val stub = CloudStub(0).start()
    private val context = RuntimeEnvironment.getApplication()
    private val client = (context as VeltetiaApp).container.cloudClient.apply { setBaseUrl(stub.baseUrl) }
    /**
     * The client keeps its tokens in this preferences file, so reading access_token here shows
     * when a token is replaced or dropped.
     */
    private val prefs = context.getSharedPreferences("cloud", Context.MODE_PRIVATE)

    @After
    fun stop() = stub.stop()

    /**
     * If the block returns normally, exceptionOrNull gives null and the cast throws, so a call
     * that should have been refused fails the test.
     */
    private suspend fun refused(block: suspend () -> Any?): CloudApiException =
        runCatching { block() }.exceptionOrNull() as CloudApiException

    /**
     * Puts a pending QR login straight into the stub's store under its own id, so the phone's
     * client can then scan and confirm it.
     */
    private fun desktopQr() = QrLogin("Windows 电脑", "windows", "1.0").also { stub.store.qrLogins[it.id] = it }

    @Test
    fun registerWithEmailCodeLoginLogoutAndEmailCodeAccount(): Unit = runBlocking {
        assertFalse(client.signUp().isMember)
        assertEquals("手机号或密码错误", client.userMessage(refused { client.login("13800000001", "wrong-pw") }))
        assertEquals("13800000001", client.login("13800000001", "secret12").phone)
        val token = prefs.getString("access_token", null)

        client.logout()
        assertFalse(client.hasSession)
        assertNull(client.state.value.user)
        // The session must be gone on the server as well as on the phone.
        assertTrue(stub.store.sessions.values.none { it.accessToken == token })

        // An email seen for the first time signs in by code, then needs a phone and password.
        val code = client.requestCode("b@example.com", "login", "")!!
        assertTrue(client.verifyCode("b@example.com", code).needsCredentialSetup)
        assertFalse(client.setCredentials("13800000002", "secret2").needsCredentialSetup)
    }

    @Test
    fun expiredTokenIsRefreshedAndARefusedRefreshSignsOut(): Unit = runBlocking {
        client.signUp()
        val before = prefs.getString("access_token", null)
        // A zero expiry makes every stored access token stale, so refreshAccount has to renew it
        // and a different token lands in the preferences.
        stub.store.sessions.values.forEach { it.accessExpiresAt = 0 }
        assertEquals("13800000001", client.refreshAccount().phone)
        assertNotEquals(before, prefs.getString("access_token", null))

        // With no sessions left on the server, the refresh gets a 401 and the client clears its
        // local session and user.
        stub.store.sessions.clear()
        assertEquals(401, refused { client.refreshAccount() }.httpStatus)
        assertFalse(client.hasSession)
        assertNull(client.state.value.user)
    }

    @Test
    fun qrApproveAddsADeviceToRevokeAndRejectAddsNone(): Unit = runBlocking {
        client.signUp()
        val qr = desktopQr()
        assertEquals(qr.verifyCode, client.qrScan(qr.id).verifyCode)
        assertTrue(client.qrConfirm(qr.id, true))
        // After approval the account has two sessions: this phone's, marked current, and the
        // desktop's.
        val desktop = client.listSessions().single { !it.current }
        assertEquals("Windows 电脑", desktop.deviceName)
        client.revokeSession(desktop.id)
        assertEquals(1, client.listSessions().size)

        val rejected = desktopQr()
        client.qrScan(rejected.id)
        client.qrConfirm(rejected.id, false)
        // Rejection changes the status on the same QrLogin object held in the store, and a later
        // confirm of that code is refused with QR_EXPIRED.
        assertEquals("rejected", rejected.status)
        assertEquals("QR_EXPIRED", client.errorCode(refused { client.qrConfirm(rejected.id, true) }))
        assertEquals(1, client.listSessions().size)

        // A second device session made directly in the store, so revokeOtherSessions has one to
        // remove while the current one stays.
        stub.store.newSession(stub.store.accounts.single(), "平板", "android", "")
        client.revokeOtherSessions()
        assertTrue(client.listSessions().single().current)
    }

    @Test
    fun newAccountIsUnpaidWithNoPointsAndRefusedPaidFeatures(): Unit = runBlocking {
        client.signUp()
        val plans = client.storePlans().plans
        // Purchase only returns a payment URL on the stub server; the account stays unpaid until
        // memberUntil is set below.
        assertTrue(client.planPurchase(plans.first().id).url.startsWith(stub.baseUrl))
        assertFalse(client.refreshAccount().isMember)
        assertEquals("CARD_INVALID", client.errorCode(refused { client.redeemCard("AAAA-BBBB-CCCC-DDDD") }))
        assertEquals(0, client.aiPoints().available)
        assertTrue(client.aiLedgers(null).items.isEmpty())
        val converter = client.featureAccess("player.converter")
        assertFalse(converter.allowed)
        assertEquals("member", converter.requiredLevel)

        // Only test code pays an account or grants points, straight in the stand-in's store.
        val account = stub.store.accounts.single()
        // A memberUntil later than now() and a 120-point grant change what featureAccess, aiPoints
        // and aiLedgers report, with no client call in between.
        account.memberUntil = now() + 86_400
        account.ledger += LedgerEntry(120, "grant", "测试发放")
        assertTrue(client.featureAccess("player.converter").allowed)
        assertEquals(120, client.aiPoints().available)
        assertEquals(listOf(120), client.aiLedgers(null).items.map { it.balance })
    }
}
