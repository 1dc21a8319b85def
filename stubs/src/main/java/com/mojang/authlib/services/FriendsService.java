// Stand-in for Mojang's friends service: the result codes of a friend request.
package com.mojang.authlib.services;

public interface FriendsService {
    enum ResultCode {
        SUCCESS, UNKNOWN_PROFILE, TOO_MANY_REQUESTS, FORBIDDEN, UNAUTHORIZED, UPGRADE_NEEDED,
        SERVICE_NOT_AVAILABLE, TEMPORARY_UNAVAILABLE, CONNECTION_ISSUE
    }
}
