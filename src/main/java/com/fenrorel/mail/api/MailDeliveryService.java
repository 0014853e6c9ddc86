package com.fenrorel.mail.api;

///
/// Central API for delivering mail built from immutable [MailDeliveryRequest] values.
///
public interface MailDeliveryService {

    ///
    /// Delivers mail.
    ///
    /// @param request caller-built immutable delivery request
    /// @return delivery result
    ///
    MailDeliveryResult deliver(MailDeliveryRequest request);
}
