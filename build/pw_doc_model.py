#!/usr/bin/env python3
"""Writes src/main/assets/pw-doc.onnx, a placeholder for the real page model (Debian: python3-onnx).

Input 1x3x320x320, output 1x1x320x320: one 1x1 convolution that sums the three channels, so the
map is high where the picture is bright and PwAi's threshold keeps a light page on a dark ground."""
import os
from onnx import TensorProto, helper, save

weight = helper.make_tensor("w", TensorProto.FLOAT, [1, 3, 1, 1], [1.0, 1.0, 1.0])
graph = helper.make_graph(
    [helper.make_node("Conv", ["input", "w"], ["mask"], kernel_shape=[1, 1])],
    "pw-doc",
    [helper.make_tensor_value_info("input", TensorProto.FLOAT, [1, 3, 320, 320])],
    [helper.make_tensor_value_info("mask", TensorProto.FLOAT, [1, 1, 320, 320])],
    [weight])
model = helper.make_model(graph, opset_imports=[helper.make_opsetid("", 11)])
model.ir_version = 6
out = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "assets", "pw-doc.onnx")
save(model, out)
