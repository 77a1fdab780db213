// Stand-in for the VK ID SDK, a sign-in service.
package com.vk.id.auth

class VKIDAuthUiParams(var state: String? = null, var codeChallenge: String? = null, var scopes: Set<String> = emptySet()) {
    class Builder {
        private val params = VKIDAuthUiParams()
        fun setState(value: String?) { params.state = value }
        fun setCodeChallenge(value: String?) { params.codeChallenge = value }
        fun setScopes(value: Set<String>) { params.scopes = value }
        fun build() = params
    }
}
