/*
 * Enumerates five ML Kit feature kinds; no behaviour is attached to them.
 */
package app.mlkit;

public enum MlFeature {
    FACE_DETECTION,
    SMART_REPLY,
    TRANSLATE,
    ENTITY_EXTRACTION,
    TOXICITY_DETECTION
}
