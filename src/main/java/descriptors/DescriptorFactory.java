/*
 * Builds a descriptor provider for a given qualified name.
 */
package descriptors;

import names.QualifiedName;

public interface DescriptorFactory {
    DescriptorProvider createDescriptor(QualifiedName fqName);
}
