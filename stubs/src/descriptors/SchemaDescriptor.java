package descriptors;

// Stand-in for kotlinx.serialization's SerialDescriptor, here only a key of the schema cache.
public interface SchemaDescriptor {
}
