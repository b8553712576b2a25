/*
 * The mediation providers that the SDK tells apart.
 */
package proto

enum class MediationProvider {
    MEDIATION_PROVIDER_UNSPECIFIED,
    MEDIATION_PROVIDER_LEVELPLAY,
    MEDIATION_PROVIDER_MAX,
    MEDIATION_PROVIDER_ADMOB,
}
