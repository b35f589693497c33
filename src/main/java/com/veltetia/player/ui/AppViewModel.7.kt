package com.veltetia.player.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.veltetia.player.cloud.CloudClient
import kotlinx.coroutines.launch

/**
 * The client is built from the Application, not an Activity, so it lives as long as this ViewModel
 * and is shared by every action below.
 */
class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val cloudClient = CloudClient(application)

    fun registerCloud(phone: String, password: String, email: String, code: String) = viewModelScope.launch {
        runCatching { cloudClient.register(phone, password, email, code) }
            .onSuccess { cloudClient.setMessage("注册成功") }
            .onFailure { cloudClient.setMessage("失败：${cloudClient.userMessage(it)}") }
    }

    fun loginCloudWithEmailCode(email: String, code: String) = viewModelScope.launch {
        runCatching { cloudClient.verifyCode(email, code) }
            .onSuccess {
                // A null user counts as not needing setup, so only an explicit true asks for phone
                // and password.
                val user = cloudClient.state.value.user
                cloudClient.setMessage(if (user?.needsCredentialSetup == true) "请补全手机号与密码" else "登录成功")
            }
            .onFailure { cloudClient.setMessage("失败：${cloudClient.userMessage(it)}") }
    }

    fun setCloudCredentials(phone: String, password: String) = viewModelScope.launch {
        runCatching { cloudClient.setCredentials(phone, password) }
            .onSuccess { cloudClient.setMessage("账号已完善") }
            .onFailure { cloudClient.setMessage("失败：${cloudClient.userMessage(it)}") }
    }

    fun resetCloudPassword(phone: String, email: String, code: String, password: String) = viewModelScope.launch {
        runCatching { cloudClient.resetPassword(phone, email, code, password) }
            .onSuccess { cloudClient.setMessage("密码已重置，请用新密码登录") }
            .onFailure { cloudClient.setMessage("失败：${cloudClient.userMessage(it)}") }
    }

    fun redeemCloudCard(code: String, onRedeemed: () -> Unit = {}) = viewModelScope.launch {
        runCatching { cloudClient.redeemCard(code) }
            .onSuccess {
                // Any type other than "points" gets the membership message.
                cloudClient.setMessage(
                    if (it.type == "points") "积分卡密兑换成功，+${it.points} 积分已到账"
                    else "卡密兑换成功，会员与云端额度已更新"
                )
                // Runs only on success, after the message is set, on viewModelScope's main
                // dispatcher.
                onRedeemed()
            }
            .onFailure { cloudClient.setMessage("失败：${cloudClient.userMessage(it)}") }
    }
}
