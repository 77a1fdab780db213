// Stand-in for the VK ID SDK's extra sign-in providers (a sign-in service, not rebuilt here).
package com.vk.id.onetap.common

enum class OneTapOAuth { OK, MAIL }
