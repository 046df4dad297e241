package com.telralix.analytics.internal.handler;

import com.telralix.analytics.internal.filter.ResponseSizeService;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.blobstore.api.BlobStore;
import org.sonatype.nexus.blobstore.api.BlobStoreManager;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Payload;
import org.sonatype.nexus.repository.view.Response;
import org.sonatype.nexus.repository.view.handlers.ContributedHandler;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Contributed handler that records blob sizes transferred using pre-signed URLs. Recording is
 * done after downstream handlers proceed, because the blob asset is a {@code Response} payload.
 */
@Component
@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class S3EgressContributedHandler
    extends ComponentSupport
    implements ContributedHandler
{
  /**
   * Provides blob store instances.
   */
  private final BlobStoreManager blobStoreManager;

  /**
   * Records the size of responses.
   */
  private final ResponseSizeService responseSizeService;

  /**
   * S3EgressContributedHandler constructor.
   *
   * @param blobStoreManager       {@link BlobStoreManager} instance
   * @param responseSizeService    {@link ResponseSizeService} instance
   */
  @Autowired
  public S3EgressContributedHandler(final BlobStoreManager blobStoreManager, final ResponseSizeService responseSizeService) {
    this.blobStoreManager = Objects.requireNonNull(blobStoreManager);
    this.responseSizeService = Objects.requireNonNull(responseSizeService);
  }

  @Override
  @Nonnull
  public Response handle(@Nonnull final Context context) throws Exception {
    // Only repositories whose blob store has pre-signed URLs enabled are measured; all other
    // requests simply pass through.
    if (checkBlobStoreHasPresignedUrl(context)) {
      // The size is known only once downstream handlers have produced the response payload, so
      // proceed comes before recording.
      Response response = context.proceed();
      long blobSize = getBlobSize(response);

      // A response without a payload, or one whose size lookup fails, is recorded as 0 bytes.
      responseSizeService.record(blobSize);

      log.debug("Recording S3 egress: blob size = {} bytes", blobSize);

      return response;
    }

    return context.proceed();
  }

  /**
   * Determines whether the repository's blob storage is configured to use pre-signed URLs.
   *
   * @param context {@link Context} of the current page request
   * @return Whether or not the repository's BlobStore config has "preSignedUrlEnabled" set to true
   */
  private boolean checkBlobStoreHasPresignedUrl(Context context) {
    BlobStore blobStore = getBlobStore(context);

    Map<String, Map<String, Object>> attributes = blobStore.getBlobStoreConfiguration().getAttributes();

    // Only an actual Boolean true counts; a missing "s3" section, a missing key, a string "true"
    // or null all return false.
    if (attributes.containsKey("s3")) {
      Map<String, Object> s3Attributes = attributes.get("s3");

      if (s3Attributes.containsKey("preSignedUrlEnabled")) {
        Object enabled = s3Attributes.get("preSignedUrlEnabled");
        if (enabled instanceof Boolean && (Boolean) enabled) {
          return true;
        }
        else {
          return false;
        }
      }
    }

    return false;
  }

  @SuppressWarnings("unchecked")
  private BlobStore getBlobStore(Context context) {
    Repository repository = context.getRepository();
    // Expects a "storage" map holding "blobStoreName". If either is absent, this throws and the
    // request fails.
    String blobStoreName = ((Map<String, Object>) repository.getConfiguration().getAttributes().get("storage")).get("blobStoreName").toString();

    return blobStoreManager.get(blobStoreName);
  }

  private long getBlobSize(final Response response) {
    Payload payload = response.getPayload();
    if (payload != null) {
      try {
        // A payload may report -1 for an unknown size, and that value is returned as it is.
        return payload.getSize();
      }
      catch (Exception ex) {
        log.warn("Unable to determine payload size", ex);
      }
    }

    return 0;
  }
}
