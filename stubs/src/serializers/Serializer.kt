// Stand-in for kotlinx.serialization's KSerializer.
package serializers

interface Serializer
