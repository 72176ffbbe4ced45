// Stand-in for media3-transformer's ExportResult (no registry serves media3-transformer).
package androidx.media3.transformer;

/**
 * Empty, unlike media3's result.
 */
public final class ExportResult {}
