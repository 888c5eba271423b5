/*
 * Holds one fixed Base64-encoded public key string as a constant.
 */
package ke.co.nurubiashara.dukabora;

final class BillingKey {
    static final String PUBLIC_KEY = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEIXlIT2tVBRJvCBM7ePAQ1FKEJnvW+cfPiQkc4wnQwpeBCgmEli5FVAsPLvUDfN0KEXbhUFfDRJbjeattG9D5WA==";
}
