package uk.co.norbenex.me_at.auth.facebook

/**
 * Permissions the JavaScript side may request, each mapped to its Facebook name; getByCommonName
 * scans every value in order and returns null when no name matches exactly.
 */
enum class FacebookPermissions {

    EMAIL {
        override fun getCommonName() = "email"
    },
    LIKES {
        override fun getCommonName() = "user_likes"
    };

    abstract fun getCommonName() : String

    companion object {

        fun getByCommonName(commonName : String) : FacebookPermissions? {

            for(permission in values()) {

                if(permission.getCommonName() == commonName) {

                    return permission
                }
            }

            return null
        }
    }
}
