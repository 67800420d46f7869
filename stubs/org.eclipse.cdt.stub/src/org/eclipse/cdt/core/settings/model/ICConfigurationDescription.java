/* STAND-IN for CDT (not served by any registry here): a plain version written from its callers in the PrideFen plug-in. */
package org.eclipse.cdt.core.settings.model;

/** A build configuration of a C/C++ project; this host has no C/C++ build model, so none exists. */
public interface ICConfigurationDescription {
}
