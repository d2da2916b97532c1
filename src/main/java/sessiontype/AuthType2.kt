package sessiontype

/**
 * The kind of store sign-in a token flow runs: OAuth (OIDC) or the delivery services' DS auth.
 */
enum class AuthType2 {
    OAUTH,
    DSAUTH
}
