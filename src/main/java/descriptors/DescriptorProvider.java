/*
 * Adds to S_2 a getter for a qualified name.
 */
package descriptors;

import names.QualifiedName;

import kotlin.reflect.jvm.internal.impl.descriptors.S_2;

public interface DescriptorProvider extends S_2 {
    QualifiedName getFqName();
}
