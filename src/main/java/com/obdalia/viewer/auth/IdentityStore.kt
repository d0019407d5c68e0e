package com.obdalia.viewer.auth

/**
 * Porto comum do que a identidade do Viewer precisa persistir entre launches.
 * Cada plataforma injeta uma implementação concreta (SharedPreferences no
 * Android).
 */
interface IdentityStore {
    fun getSessionToken(): String?
    fun setSessionToken(value: String?)
    fun getUserId(): String?
    fun setUserId(value: String?)
    fun getDeviceId(): String?
    fun setDeviceId(value: String?)
    /**
     * Sem valor gravado, a implementação Android devolve true.
     */
    fun isAnonymous(): Boolean
    fun setAnonymous(value: Boolean)
    /**
     * Apaga token, usuário, device id e flag de anônimo juntos.
     */
    fun clear()
}
