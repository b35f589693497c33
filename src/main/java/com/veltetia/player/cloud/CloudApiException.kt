package com.veltetia.player.cloud

/** 云端 API 失败：携带 HTTP 状态码、错误码与详情。 */
class CloudApiException(val httpStatus: Int, val code: String, val detail: String) :
    IllegalStateException("HTTP $httpStatus: $detail")
