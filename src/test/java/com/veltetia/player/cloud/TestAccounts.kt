package com.veltetia.player.cloud

/** Registers account [n] (phone 1380000000[n], password secret12) with the email code the stand-in answers. */
suspend fun CloudClient.signUp(n: Int = 1): CloudUser {
    val code = requestCode("u$n@example.com", "register", "1380000000$n")!!
    return register("1380000000$n", "secret12", "u$n@example.com", code)
}
