// Stand-in for the VK ID SDK, a sign-in service.
package com.vk.id.onetap.common

enum class OneTapOAuth { OK, MAIL }
