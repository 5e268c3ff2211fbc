/*
 * A single volatile field, so a value set on one thread is visible to others.
 */
package cn.uc.paysdk.core.session.cache;

import cn.uc.paysdk.core.auth.AuthResponse;

/**
 * The last verified authorization, set by AuthResponse.parse.
 */
public class AuthCache {
    public static volatile AuthResponse authResponse;
}
